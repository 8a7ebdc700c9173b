/*
 * Shared SLF4J logger for upload code, named after MeasurementUploadPGSql.
 */
@file:JvmName("MeasurementUploadPGSqlKt")

package org.obtano.noisecar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val uploadLogger: Logger = LoggerFactory.getLogger(MeasurementUploadPGSql::class.java)
