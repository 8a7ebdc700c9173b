/*
 * Shared SLF4J logger for remote-config loading, named after RemoteConfig.
 */
@file:JvmName("RemoteConfigKt")

package org.obtano.noisecar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val remoteConfigLogger: Logger = LoggerFactory.getLogger(RemoteConfig::class.java)
