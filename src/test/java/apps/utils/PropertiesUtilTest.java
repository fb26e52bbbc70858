package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.talrolor.zefit2.mykronoz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PropertiesUtilTest {

	@Test
	public void serverPropertiesLoadFromRawAndNameNoHost() {
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(RuntimeEnvironment.getApplication(), R.raw.server);
		Properties props = pu.getPropsObj();
		assertEquals("support@vendor.example", props.getProperty("server.support.email"));
		assertEquals("/sport/api/login", props.getProperty("server.login.address"));
		// returned as it is by StringUtil.getServiceAddressStr, so left to StringUtil.domain
		assertNull(props.getProperty("server.terms.service.address"));
		for (String name : props.stringPropertyNames()) {
			String value = props.getProperty(name);
			assertTrue(name + "=" + value, value.isEmpty() || value.startsWith("/") || name.equals("server.support.email"));
		}
		// a missing resource leaves the properties empty
		PropertiesUtil none = new PropertiesUtil();
		none.initResRawPropFile(RuntimeEnvironment.getApplication(), 0);
		assertTrue(none.getPropsObj().isEmpty());
	}
}
