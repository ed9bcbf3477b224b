package com.evvinia.appayassistex;

import androidx.core.content.FileProvider;

/**
 * 插件安装包的FileProvider，androidManifest.xml中配置
 */
public class APFileProvider extends FileProvider {
}
