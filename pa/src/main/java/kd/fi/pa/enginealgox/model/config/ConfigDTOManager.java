/*
 * Holds at most one config per kind for a run. putConfig replaces any earlier entry and returns
 * the manager for chaining.
 */
package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * 一次执行的配置集合
 */
public class ConfigDTOManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<ConfigDTOEnum, AbstractConfigDTO> configMap = new EnumMap<>(ConfigDTOEnum.class);

    public ConfigDTOManager putConfig(ConfigDTOEnum configDTOEnum, AbstractConfigDTO configDTO) {
        configMap.put(configDTOEnum, configDTO);
        return this;
    }

    /**
     * Unchecked cast chosen by the caller's T. A wrong type fails with ClassCastException at the
     * caller's assignment, and an absent kind gives null.
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractConfigDTO> T getConfig(ConfigDTOEnum configDTOEnum) {
        return (T) configMap.get(configDTOEnum);
    }
}
