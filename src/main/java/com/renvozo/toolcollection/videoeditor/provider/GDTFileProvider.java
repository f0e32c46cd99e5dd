package com.renvozo.toolcollection.videoeditor.provider;

import androidx.core.content.FileProvider;

/**
 * 广点通的FileProvider
 */
public class GDTFileProvider extends FileProvider {}
