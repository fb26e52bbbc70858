/*
 * Wraps a map from string keys to lists of SleepTime as one Serializable object; the setter stores
 * the caller's map reference.
 */
package cn.talrolor.zefit2.mykronoz.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SerializableMap implements Serializable {
	
	private static final long serialVersionUID = 101L;
	private Map<String, List<SleepTime>> map;

	public Map<String, List<SleepTime>> getMap() {
		return map;
	}

	public void setMap(Map<String, List<SleepTime>> map) {
		this.map = map;
	}

}
