/*
 * Assembles argument lists for the Windows reg tool. A static factory picks add, query or delete,
 * and the chained with* calls set the key, value name, data type and data. build emits regPath,
 * the command word and the key, then the options the chosen Type adds. buildAsString and
 * buildAsArray only reshape build's output.
 */
package com.fenvetro.jnlp.platform.impl.windows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WindowsRegistryCommandBuilder {
    private static final String DEFAULT_KEY_PREFIX = "HKEY_CLASSES_ROOT";
    private static final String DEFAULT_DATA_TYPE = "REG_SZ";

    private static final String NAME_PARAM = "/v";
    private static final String EMPTY_NAME_PARAM = "/ve";
    private static final String DATA_TYPE_PARAM = "/t";
    private static final String VALUE_PARAM = "/d";
    private static final String FORCE_PARAM = "/f";

    /**
     * Each constant fixes the command word and overrides the hooks that build calls in order:
     * validate, appendName, appendDataType, appendValue. QUERY keeps the defaults, so it gets only
     * a name option and nothing after it.
     */
    private enum Type {
        ADD("add") {
            @Override
            void validate(@NotNull WindowsRegistryCommandBuilder builder) {
                // ADD needs a data type. The default REG_SZ passes, but withDataType("") makes
                // build throw here.
                if (builder.dataType == null || builder.dataType.isEmpty())
                    throw new IllegalStateException("Data type must not be null or empty");
            }

            @Override
            void appendDataType(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {
                result.add(DATA_TYPE_PARAM);
                result.add(builder.dataType);
            }

            @Override
            void appendValue(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {
                // Data is appended only when non-empty, and ADD always ends with /f. For example,
                // add("reg").withRootPrefix("x").withName("n").withValue("v") builds reg add
                // HKEY_CLASSES_ROOT\x /v n /t REG_SZ /d v /f.
                if (builder.value != null && !builder.value.isEmpty()) {
                    result.add(VALUE_PARAM);
                    result.add(builder.value);
                }
                result.add(FORCE_PARAM);
            }
        },
        QUERY("query"),
        REMOVE("delete") {
            @Override
            void appendName(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {
                // Unlike the default, an unset or empty name adds nothing here instead of /ve.
                if (builder.name != null && !builder.name.isEmpty()) {
                    result.add(NAME_PARAM);
                    result.add(builder.name);
                }
            }

            @Override
            void appendValue(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {
                result.add(FORCE_PARAM);
            }
        };

        private final String command;

        Type(@NotNull String command) {
            this.command = command;
        }

        @NotNull
        String getCommand() {
            return command;
        }

        /**
         * A null or empty name gives /ve in place of /v and a name.
         */
        void appendName(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {
            if (builder.name != null && !builder.name.isEmpty()) {
                result.add(NAME_PARAM);
                result.add(builder.name);
            } else {
                result.add(EMPTY_NAME_PARAM);
            }
        }

        void validate(@NotNull WindowsRegistryCommandBuilder builder) {}

        void appendDataType(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {}

        void appendValue(@NotNull Collection<String> result, @NotNull WindowsRegistryCommandBuilder builder) {}
    }

    public static final String BINARY_DATA_TYPE = "REG_BINARY";

    private final Type type;
    private final String regPath;
    private String key;
    private String name;
    /**
     * Starts as REG_SZ, so only ADD's validation can reject it; BINARY_DATA_TYPE is an alternative
     * value for withDataType.
     */
    private String dataType = DEFAULT_DATA_TYPE;
    private String value;

    private WindowsRegistryCommandBuilder(@NotNull Type type, @NotNull String regPath) {
        this.type = Objects.requireNonNull(type, "type");
        this.regPath = Objects.requireNonNull(regPath, "regPath");
    }

    @NotNull
    public static WindowsRegistryCommandBuilder add(@NotNull String regPath) {
        return new WindowsRegistryCommandBuilder(Type.ADD, regPath);
    }

    @NotNull
    public static WindowsRegistryCommandBuilder query(@NotNull String regPath) {
        return new WindowsRegistryCommandBuilder(Type.QUERY, regPath);
    }

    @NotNull
    public static WindowsRegistryCommandBuilder remove(@NotNull String regPath) {
        return new WindowsRegistryCommandBuilder(Type.REMOVE, regPath);
    }

    @NotNull
    public WindowsRegistryCommandBuilder withKey(@NotNull String key) {
        this.key = Objects.requireNonNull(key, "key");
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withRootPrefix(@NotNull String prefix) {
        // Shares the key field with withKey, so whichever of the two is called last decides the
        // key. This one puts HKEY_CLASSES_ROOT and a backslash before the prefix.
        this.key = DEFAULT_KEY_PREFIX + "\\" + Objects.requireNonNull(prefix, "prefix");
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withName(@Nullable String name) {
        this.name = name;
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withDataType(@NotNull String dataType) {
        this.dataType = Objects.requireNonNull(dataType, "dataType");
        return this;
    }

    @NotNull
    public WindowsRegistryCommandBuilder withValue(@NotNull String value) {
        this.value = Objects.requireNonNull(value, "value");
        return this;
    }

    @NotNull
    public Collection<String> build() {
        if (key == null || key.isEmpty())
            throw new IllegalStateException("Key must not be null or empty");

        // The key check above runs for every type before the type's own validation, so an unset
        // key throws even for QUERY.
        type.validate(this);
        Collection<String> result = new ArrayList<String>();
        // regPath is the first element, the program to run, followed by the command word and the
        // key.
        result.add(regPath);
        result.add(type.getCommand());
        result.add(key);
        type.appendName(result, this);
        type.appendDataType(result, this);
        type.appendValue(result, this);
        return result;
    }

    @NotNull
    public String buildAsString() {
        // Joins the same elements with single spaces and adds no quoting.
        return build().stream().collect(Collectors.joining(" "));
    }

    @NotNull
    public String[] buildAsArray() {
        Collection<String> result = build();
        return result.toArray(new String[result.size()]);
    }
}
