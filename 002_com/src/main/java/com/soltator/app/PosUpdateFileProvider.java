package com.soltator.app;

import androidx.core.content.FileProvider;

/**
 * Empty subclass so this provider can have its own manifest entry.
 */
public final class PosUpdateFileProvider extends FileProvider {}
