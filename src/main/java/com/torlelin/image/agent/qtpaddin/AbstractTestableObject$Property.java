package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type$VariantType;

import java.util.Map;

public class AbstractTestableObject$Property {
        protected static final long serialVersionUID = 7853139141305824128L;
        private final String name;
        private final Object value;
        private boolean regex = false;
        public Class<? extends AbstractTestableObject> clazz = null;
        public String webClazzName;

        public AbstractTestableObject$Property(String name, Object value, Class<? extends AbstractTestableObject> clazz) {
            // "o_index" is stored as "index". Other names are normalized to lower case with
            // underscores.
            if (name.equals("o_index")) {
                this.name = "index";
            } else {
                this.name = name.replace(" ", "_").toLowerCase();
            }
            this.value = value;
            this.clazz = clazz;
            // Validates the value against its type at construction. This constructor resolves the
            // type through Class metadata and can throw InternalException.
            getValue();   // test for exception
        }

        /**
         * The web variant does not validate at construction. Parse errors surface on the first
         * getValue call.
         */
        public AbstractTestableObject$Property(String name, Object value, String webClazzName) {
            this.webClazzName = webClazzName;
            this.value = value;

            if (name.equals("o_index")) {
                this.name = "index";
            } else {
                this.name = name.replace(" ", "_").toLowerCase();
            }
        }

        public boolean isRegex() {
            // These locator-like names never match as regular expressions, whatever setRegex was
            // given.
            switch (name) {
                case "index":
                case "o_index":
                case "html_tag":
                case "css":
                case "xpath":
                case "href":
                case "html_id":
                    return false;
                default:
                    return regex;
            }
        }

        public void setRegex(boolean regex) {
            this.regex = regex;
        }

        public DeviceType getDeviceType() {
            if (name.startsWith("android_")) {
                return DeviceType.ANDROID;
            } else if (name.startsWith("wp_")) {
                return DeviceType.WP8;
            } else if (name.startsWith("ios_")) {
                return DeviceType.IOS_APP;
            } else if (name.startsWith("bb_")) {
                return DeviceType.BB;
            }
            return DeviceType.UNKNOWN;
        }

        public Type$VariantType getType() {
            // Platform prefixes are stripped before lookup, so "android_text" uses the metadata
            // for "text".
            final String precionName = getName().toLowerCase();
            AbstractTestableObject$PropertyMeta pm = null;
            Type$VariantType type = null;
            Map<String, AbstractTestableObject$PropertyMeta> propsMeta = null;

            // With no Java class, the web metadata by class name is used. A failed lookup is
            // logged, and the built-in defaults below apply.
            if (clazz == null) {
                try {
                    propsMeta = AbstractTestableObject.getPropsMeta(webClazzName);

                } catch (Exception e) {

                    AbstractTestableObject.log.error("No PropertyMeta found for web class " + webClazzName, e);
                }
            } else {
                propsMeta = AbstractTestableObject.getPropsMeta(clazz);
            }

            pm = propsMeta == null ? null : propsMeta.get(precionName);
            type = pm == null ? null : pm.type;
            // This fallback typing is used when the metadata has no entry or its type is null. Any
            // name not listed here is treated as String.
            if (type == null) {
                switch (precionName) {
                    case "index":
                    case "abs_x":
                    case "abs_y":
                    case "dev_x":
                    case "dev_y":
                    case "o_index":
                    case "width":
                    case "height":
                    case "dev_width":
                    case "dev_height":
                        type = Type$VariantType.Integer;
                        break;
                    case "visible":
                    case "disabled":
                    case "in_viewport":
                    case "has_dimension":
                    case "on_screen":
                    case "enabled":
                    case "checked":
                        type = Type$VariantType.Boolean;
                        break;
                    case "predicate":
                        type = Type$VariantType.Function;
                        break;
                    default:
                        type = Type$VariantType.String;
                }
            }
            return type;
        }

        /**
         * Only one platform prefix is removed, checked in the order android_, wp_, ios_, bb_. For
         * example, "ios_label" becomes "label".
         */
        public String getName() {
            String precionName = name.toLowerCase().replace(" ", "_");
            if (precionName.startsWith("android_")) {
                precionName = precionName.substring("android_".length());
            } else if (precionName.startsWith("wp_")) {
                precionName = precionName.substring("wp_".length());
            } else if (precionName.startsWith("ios_")) {
                precionName = precionName.substring("ios_".length());
            } else if (precionName.startsWith("bb_")) {
                precionName = precionName.substring("bb_".length());
            }
            return precionName;
        }

        @Override
        public String toString() {
            return "[" + name + ", " + value + "]";
        }

        public Object getValue() {
            try {
                if (value == null) {
                    return null;
                }
                switch (getType()) {
                    case String:
                        return value.toString();
                    case Integer:
                        // An empty index counts as 0. Integers are parsed through Double and
                        // truncated, so "3.9" gives 3.
                        if (getName().equals("index") && "".equals(value)) {
                            return 0;
                        }
                        return Double.valueOf(value.toString()).intValue();
                    case Decimal:
                        return Double.valueOf(value.toString());
                    case Boolean:
                        // Only "0", 0, false and "false" (in any case) are false. Every other
                        // non-null value, including "", is true.
                        return !(value.equals("0") || value.equals(0) || value.equals(false) || (value.toString().equalsIgnoreCase("false")));
                    case Function:
                        return value.toString();
                    default:
                        return value;
                }
            } catch (Exception e) {
                // Any conversion failure, including NumberFormatException, is wrapped with the
                // property name, value and type.
                throw new InternalException(e, "Could not parse value. Property name: '" + name + "'. Property value: '" + value + "'. Property type: '" + getType() + "'.",
                        InternalException.INTERNAL_ERROR);
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the class name rather than the Class object, but equals compares Class
            // objects. The two agree, since equal classes have equal names.
            result = prime * result + ((clazz == null) ? 0 : clazz.getName().hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + (regex ? 1231 : 1237);
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            result = prime * result + ((webClazzName == null) ? 0 : webClazzName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AbstractTestableObject$Property other = (AbstractTestableObject$Property) obj;
            if (clazz == null) {
                if (other.clazz != null)
                    return false;
            } else if (!clazz.equals(other.clazz))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (regex != other.regex)
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            if (webClazzName == null) {
                if (other.webClazzName != null)
                    return false;
            } else if (!webClazzName.equals(other.webClazzName))
                return false;
            return true;
        }
    }
