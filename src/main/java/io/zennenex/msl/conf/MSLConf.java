/*
 * Loads module settings from an XML file into a fixed enum of known keys when the class is first
 * loaded, and serves them through static typed getters. The static block registers each enum
 * constant under its key name and then calls initialize(), which reads the file at an absolute
 * path or, if that path is missing, a file of the same name resolved by the configuration library.
 * Each property node gives a name and a value; the value is type-checked against the constant and
 * stored in it. The getters parse the stored string and return the constant's typed default when
 * parsing fails, so the enum constants act as shared mutable state for the whole process.
 */
package io.zennenex.msl.conf;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.log4j.Logger;

public class MSLConf  {

    /**
     * Not final: initialize() replaces it with a bare file name when the absolute path does not
     * exist.
     */
    private static String MSL_CONFIG_FILE_PATH = "/etc/zennenex/conf/msl-site.xml";
    private static Logger logger = Logger.getLogger(MSLConf.class);


    /**
     * Each constant carries its key name, a typed default, a description and a mutable string
     * value that the config file may overwrite.
     */
    public enum ConfVars {
        TLS_SERVER_URL("tls.server.url", "", "tls server url"),
        TLS_CA_FILEPATH("tls.ca.filepath", "/srv/licence/ca.crt", "tls ca file path"),
        TLS_CERT_FILEPATH("tls.cert.filepath", "/srv/licence/license.cert", "tls cert file path"),
        TLS_KEY_FILEPATH("tls.key.filepath", "/srv/licence/license.key", "tls key file path"),
        TLS_PUBLIC_FILEPATH("tls.public.filepath", "/srv/licence/license-pub.der", "tls public file path"),
        /**
         * The long cast selects the long constructor; a plain int product would select the int
         * constructor and store the default as an int.
         */
        TLS_INIT_INTERVAL("tls.init.interval", (long)10*1000, "init interval after init failing"), // 10s
        TLS_CHECK_INTERVAL("tls.check.interval", (long)60*1000, "heartbeat interval"),
        TLS_INIT_RETRY_MAX_TIMES("tls.init.retry.max.times", 3, "max retry time after first init failing"),
        LICENSE_ZK_QUORUM("license.zookeeper.quorum", "", "license zookeeper quorum"),
        ZENNENEX_TLS_ENABLE("zennenex.tls.enable", false, "judge if in docker or not.Default value is false."),
        TLS_HEARTBEAT_HOOK_CLASSNAME("tls.heartbeat.hook.classname", "", "class name of tls heartbeat hook");

        public final String varname;
        /**
         * Starts as the default string, which is "" for every non-string constant, and is
         * overwritten only by initialize().
         */
        public String value;
        public final String defaultStringVal;
        private final VarType valType;
        public final boolean defaultBoolVal;
        public final int defaultIntVal;
        public final long defaultLongVal;
        public final float defaultFloatVal;
        public String description;

        public String getValue() {
            return this.value;
        }
        public void setConfValue(String newVal) {
            this.value = newVal;
        }
        public VarType getValType() {
            return this.valType;
        }

        @Override
        public String toString() {
            return  varname;
        }

        /**
         * Each constructor fills only its own typed default and sets the other typed defaults to
         * -1 or false.
         */
        ConfVars(String varname, String defaultStringVal, String desc) {
            this.varname = varname;
            this.defaultStringVal = defaultStringVal;
            this.valType = VarType.STRING;
            this.description = desc;
            this.value = defaultStringVal;
            this.defaultIntVal = -1;
            this.defaultLongVal = -1;
            this.defaultFloatVal = -1;
            this.defaultBoolVal = false;
        }

        ConfVars(String varname, int defaultIntVal, String desc) {
            this.varname = varname;
            this.defaultStringVal = "";
            this.valType = VarType.INT;
            this.description = desc;
            // defaultStringVal was assigned "" above, so value starts empty; getIntVar then fails
            // to parse "" and falls back to defaultIntVal, for example 3 for
            // TLS_INIT_RETRY_MAX_TIMES.
            this.value = defaultStringVal;
            this.defaultIntVal = defaultIntVal;
            this.defaultLongVal = -1;
            this.defaultFloatVal = -1;
            this.defaultBoolVal = false;
        }

        ConfVars(String varname, long defaultLongVal, String desc) {
            this.varname = varname;
            this.defaultStringVal = "";
            this.valType = VarType.LONG;
            this.description = desc;
            this.value = defaultStringVal;
            this.defaultIntVal = -1;
            this.defaultLongVal = defaultLongVal;
            this.defaultFloatVal = -1;
            this.defaultBoolVal = false;
        }

        ConfVars(String varname, float defaultFloatVal, String desc) {
            this.varname = varname;
            this.defaultStringVal = "";
            this.valType = VarType.FLOAT;
            this.description = desc;
            this.value = defaultStringVal;
            this.defaultIntVal = -1;
            this.defaultLongVal = -1;
            this.defaultFloatVal = defaultFloatVal;
            this.defaultBoolVal = false;
        }

        ConfVars(String varname, boolean defaultBoolVal, String desc) {
            this.varname = varname;
            this.defaultStringVal = "";
            this.valType = VarType.BOOLEAN;
            this.description = desc;
            this.value = defaultStringVal;
            this.defaultIntVal = -1;
            this.defaultLongVal = -1;
            this.defaultFloatVal = -1;
            this.defaultBoolVal = defaultBoolVal;
        }

        /**
         * Each kind validates by parsing and throwing on bad input; isType turns that into a
         * boolean.
         */
        enum VarType {
            STRING {
                @Override
                void checkType(String value) throws Exception { }
            },
            INT {
                @Override
                void checkType(String value) throws Exception {
                    // Rejects text such as "10s" or "" with NumberFormatException.
                    Integer.valueOf(value);
                }
            },
            LONG {
                @Override
                void checkType(String value) throws Exception {
                    Long.valueOf(value);
                }
            },
            FLOAT {
                @Override
                void checkType(String value) throws Exception {
                    Float.valueOf(value);
                }
            },
            BOOLEAN {
                @Override
                void checkType(String value) throws Exception {
                    // Boolean.valueOf never throws, so any string passes as a boolean; anything
                    // other than "true" in any letter case later reads as false.
                    Boolean.valueOf(value);
                }
            };
            boolean isType(String value) {
                try { checkType(value); }
                catch (Exception e) { return false; }
                return true;
            }
            abstract void checkType(String value) throws Exception;

        }
    }

    /**
     * Filled in the static block before initialize() runs, because initialize() looks names up
     * here.
     */
    private static final Map<String, MSLConf.ConfVars> vars = new HashMap<String, MSLConf.ConfVars>();
    public static ConfVars getVar(String varName) {
        return vars.get(varName);
    }
    public static String getStringVar(ConfVars var) {
        return var.getValue();
    }

    /**
     * For ZENNENEX_TLS_ENABLE left unset, the value "" parses to false.
     */
    public static Boolean getBooleanVar(ConfVars var) {
        try {
            return Boolean.parseBoolean(getStringVar(var));
        } catch (Exception e) {
            logger.error(e.getMessage());
            return var.defaultBoolVal;
        }
    }
    public static Float getFloatVar(ConfVars var) {
        try {
            return Float.parseFloat(getStringVar(var));
        } catch (Exception e) {
            logger.error(e.getMessage());
            return var.defaultFloatVal;
        }
    }
    public static int getIntVar(ConfVars var) {
        try {
            return Integer.parseInt(getStringVar(var));
        } catch (Exception e) {
            logger.error(e.getMessage());
            return var.defaultIntVal;
        }
    }
    /**
     * For TLS_INIT_INTERVAL left unset, Long.parseLong("") throws and 10000 is returned.
     */
    public static long getLongVar(ConfVars var) {
        try {
            return Long.parseLong(getStringVar(var));
        } catch (Exception e) {
            logger.error(e.getMessage());
            return var.defaultLongVal;
        }
    }

    static {
        for (ConfVars confVar : ConfVars.values()) {
            vars.put(confVar.varname, confVar);
        }
        // Must follow the registration loop, since initialize() resolves property names through
        // vars.
        initialize();
    }


    // exposes the protected node lookup of XMLConfiguration
    public static class MSLXMLConfiguration extends XMLConfiguration {
        public List<ConfigurationNode> getNodeList(String key) {
            return fetchNodeList(key);
        }

        public MSLXMLConfiguration(String fileName) throws ConfigurationException {
            super(fileName);
        }
    }


    /**
     * Runs once from the static initializer; an unreadable or missing file is only logged, leaving
     * every value at its default.
     */
    private static synchronized void initialize()  {
        File configFile = new File(MSL_CONFIG_FILE_PATH);
        if (!configFile.exists()) {
            logger.error("config file:" + MSL_CONFIG_FILE_PATH + " does not exist!");
            logger.error("now msl starts to load config file in classpath if exists.");
            MSL_CONFIG_FILE_PATH = "msl-site.xml";
        }
        try {
            // Loading a file that cannot be found or parsed throws ConfigurationException, which
            // is caught below.
            MSLXMLConfiguration mslConfig = new MSLXMLConfiguration(MSL_CONFIG_FILE_PATH);
            List<ConfigurationNode> propList = mslConfig.getNodeList("property");
            for (ConfigurationNode node : propList) {
                // Expects the name first and the value second among a property's children, for
                // example name "tls.init.interval" and value "5000".
                String confName = (String)node.getChild(0).getValue();
                String confValue = (String)node.getChild(1).getValue();
                if (node.getChildren().size() > 2) {
                    // Extra children are joined with commas, so a third child "x" turns "5000"
                    // into "5000,x".
                    for (int i = 2; i < node.getChildren().size(); ++i)
                    {
                        confValue += ("," + node.getChild(i).getValue());
                    }
                }
                ConfVars var = getVar(confName);
                if (var != null) {
                    if (var.getValType().isType(confValue)) {
                        var.setConfValue(confValue);
                    }else {
                        // Not caught here, so it escapes the static initializer and class loading
                        // fails.
                        throw new IllegalArgumentException("expect " +
                                var.getValType().name() + " but got " + confValue);
                    }
                } else {
                    // Caught below, so an unknown name stops processing of the remaining
                    // properties but keeps the values already set.
                    throw new ConfigurationException("the var:" +
                            confName + " is not exists!");
                }
            }
        } catch (ConfigurationException ce) {
            logger.error("msl configuation init failed:" + ce.getMessage());
            ce.printStackTrace();
        }
    }

}
