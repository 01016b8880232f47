/*
 * Serializable base of config objects, which load their data in initConfig.
 */
package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;

/**
 * 配置DTO基类：构造时加载配置
 */
public abstract class AbstractConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void initConfig();
}
