/*
 * Stores, reads and removes typed values in named Android SharedPreferences files, and adds
 * firmware-version helpers on top of the "setting" file. Writes choose the typed put call from the
 * value's exact runtime class and save with commit. Reads choose the typed get call from a DATA_*
 * code and fall back to fixed defaults. The version helpers copy the server version keys into the
 * current version keys, test whether a current major version is stored, and read the bound device
 * id.
 */
package apps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ConfigHelper {
    private static final String TAG = "NMGConfigHelper";

    /**
     * Type codes for the two getters; any other code makes them return null.
     */
    public static final int DATA_STRING = 1;
    public static final int DATA_INT = 2;
    public static final int DATA_LONG = 3;
    public static final int DATA_BOOLEAN = 4;
    public static final int DATA_FLOAT = 5;

    /**
     * 在本地保存数据 context: 应用上下文件 key: 键值
     *
     * @return true/false
     */
    public static boolean setSharePref(Context context, String preName, String configKey, Object configValue) {
        // The result stays false when the context or the value is null, or when the value's class
        // is not one of the five handled.
        boolean rst = false;
        Log.d(TAG, "context:" + String.valueOf(context) + ",setSharePref：configKey " + configKey + ",configValue " + configValue);
        if (context != null) {
            if (configValue != null) {
                SharedPreferences mySharedPreferences = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();

                Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());
                // The classes are compared exactly, so a Double, Short or any other type falls to
                // the else branch and nothing is written.
                if (configValue.getClass() == String.class) {
                    Logger.i(TAG, "String.class");
                    editor.putString(configKey, (String) configValue);
                } else if (configValue.getClass() == Integer.class) {
                    editor.putInt(configKey, (Integer) configValue);
                } else if (configValue.getClass() == Boolean.class) {
                    editor.putBoolean(configKey, (Boolean) configValue);
                } else if (configValue.getClass() == Long.class) {
                    Logger.i(TAG, "Long.class");
                    editor.putLong(configKey, (Long) configValue);
                } else if (configValue.getClass() == Float.class) {
                    editor.putFloat(configKey, (Float) configValue);
                } else {
                    // Nothing was put, so returning before commit leaves the file unchanged.
                    return rst;
                }
                // commit's own boolean is not checked, so true here means a supported value was
                // handed to the editor.
                editor.commit();
                rst = true;
            }
        }
        return rst;
    }

    /**
     * 在本地保存数据 context: 应用上下文件 key: 键值
     *
     * @return true/false
     */
    public static boolean setCommonSharePref(Context context, String preName, String configKey, Object configValue) {

        // Both context and configValue must be non-null: they are dereferenced here and below with
        // no guard.
        Log.d(TAG, "context:" + context.getClass().getName() + ",setCommonSharePref：configKey " + configKey + ",configValue " + configValue);


        SharedPreferences mySharedPreferences = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        Logger.i(TAG, "configValue.getClass() = " + configValue.getClass());
        if (configValue.getClass() == String.class) {
            Logger.i(TAG, "String.class");
            editor.putString(configKey, (String) configValue);
        } else if (configValue.getClass() == Integer.class) {
            editor.putInt(configKey, (Integer) configValue);
        } else if (configValue.getClass() == Boolean.class) {
            editor.putBoolean(configKey, (Boolean) configValue);
        } else if (configValue.getClass() == Long.class) {
            Logger.i(TAG, "Long.class");
            editor.putLong(configKey, (Long) configValue);
        } else if (configValue.getClass() == Float.class) {
            editor.putFloat(configKey, (Float) configValue);
        } else {
            // An unsupported class returns false without writing anything.
            return false;
        }
        editor.commit();
        return true;
    }

    /**
     * 删除键值
     *
     * @return true/false
     */
    public static boolean delSharePref(Context context, String preName, String configKey) {
        boolean retValue = false;
        SharedPreferences mySharedPreferences = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        editor.remove(configKey);

        // Returns commit's result; removing a key that was never stored still commits and normally
        // reports true.
        retValue = editor.commit();
        return retValue;
    }

    /**
     * 清空所有的键值
     *
     * @return true/false
     */
    public static boolean delSharePref(Context context, String preName) {
        boolean retValue = false;
        SharedPreferences mySharedPreferences = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        // clear empties every key in this one named file and leaves other preference files
        // untouched.
        editor.clear();

        retValue = editor.commit();
        return retValue;
    }

    /**
     * 获取对应键值 context: 应用上下文 key: 键值 type: 数据类型 return：获取到键值
     */
    public static Object getSharePref(Context context, String preName, String configKey, int type) {
        // A null context yields the same defaults as a missing key: -1, "", false, 0L or 0.0f.
        // Callers therefore cannot tell a stored -1 from an absent key.
        Object retValue = null;

        if (context == null) {
            switch (type) {
                case DATA_INT:
                    retValue = -1;
                    break;
                case DATA_STRING:
                    retValue = "";
                    break;
                case DATA_BOOLEAN:
                    retValue = false;
                    break;
                case DATA_LONG:
                    retValue = 0L;
                    break;
                case DATA_FLOAT:
                    retValue = 0.0f;
                    break;
            }
        } else {
            // If the key holds a different type, the typed getter throws ClassCastException; the
            // empty catch swallows it and null is returned.
            try {
                SharedPreferences mySharedPreferences = context.getSharedPreferences(preName, Context.MODE_PRIVATE);

                switch (type) {
                    case DATA_INT:
                        retValue = mySharedPreferences.getInt(configKey, -1);
                        break;
                    case DATA_STRING:
                        retValue = mySharedPreferences.getString(configKey, "");
                        break;
                    case DATA_BOOLEAN:
                        retValue = mySharedPreferences.getBoolean(configKey, false);
                        break;
                    case DATA_LONG:
                        retValue = mySharedPreferences.getLong(configKey, 0L);
                        break;
                    case DATA_FLOAT:
                        retValue = mySharedPreferences.getFloat(configKey, 0.0f);
                        break;
                }
            } catch (Exception ex) {

            }
        }
        return retValue;
    }

    /**
     * 获取对应键值 context: 应用上下文 key: 键值 type: 数据类型 return：获取到键值
     */
    public static Object getCommonSharePref(Context context, String preName, String configKey, int type) {
        // Same lookup and defaults as getSharePref, including null for an unknown type code.
        Object retValue = null;

        if (context == null) {
            switch (type) {
                case DATA_INT:
                    retValue = -1;
                    break;
                case DATA_STRING:
                    retValue = "";
                    break;
                case DATA_BOOLEAN:
                    retValue = false;
                    break;
                case DATA_LONG:
                    retValue = 0L;
                    break;
                case DATA_FLOAT:
                    retValue = 0.0f;
                    break;
            }
        } else {
            try {
                SharedPreferences mySharedPreferences = context.getSharedPreferences(preName, Context.MODE_PRIVATE);

                switch (type) {
                    case DATA_INT:
                        retValue = mySharedPreferences.getInt(configKey, -1);
                        break;
                    case DATA_STRING:
                        retValue = mySharedPreferences.getString(configKey, "");
                        break;
                    case DATA_BOOLEAN:
                        retValue = mySharedPreferences.getBoolean(configKey, false);
                        break;
                    case DATA_LONG:
                        retValue = mySharedPreferences.getLong(configKey, 0L);
                        break;
                    case DATA_FLOAT:
                        retValue = mySharedPreferences.getFloat(configKey, 0.0f);
                        break;
                }
            } catch (Exception ex) {

            }
        }
        return retValue;
    }

    /**
     * 更新本地版本信息
     */
    public static void updateLocalSoftwareVersion(Context context) {

        // A missing key reads as -1. If the server version was never synced, this copies -1.-1
        // into the current version keys.
        int serverMainFwVer = (Integer) ConfigHelper.getSharePref(context, "setting", "SERVER_FW_MAJOR_VER", ConfigHelper.DATA_INT);
        int servereMinFwVer = (Integer) ConfigHelper.getSharePref(context, "setting", "SERVER_FW_MINOR_VER", ConfigHelper.DATA_INT);
        Log.d(TAG, "服务器软件版本：" + serverMainFwVer + "." + servereMinFwVer);


        ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", serverMainFwVer);
        ConfigHelper.setSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", servereMinFwVer);


        Log.d(TAG, "本地软件版本信息更新成功：" + serverMainFwVer + "." + servereMinFwVer);
    }

    // 检查当前版本是否存在
    public static boolean softwareVersionIsExist(Context context) {
        boolean flag = false;
        // A missing key reads as -1 and a stored 0 also fails the test below, so only a major
        // version of 1 or more counts as present. The minor version is only logged.
        int maxVersion = (Integer) getSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", DATA_INT);
        int minVersion = (Integer) getSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", DATA_INT);

        Log.d("ZeFit2", "ConfigHelper->本地版本号：" + maxVersion + "." + minVersion);
        if (maxVersion > 0) {
            flag = true;
        }

        return flag;
    }


    public static String GetBind_DN(Context context) {
        // Returns "" when no id was stored, or null if the key holds a value that is not a string.
        String retValue = (String) ConfigHelper.getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
        return retValue;
    }
}
