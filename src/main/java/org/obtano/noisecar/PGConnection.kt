/*
 * Opens a JDBC connection on the IO dispatcher and stores it in MainActivity.connection, so
 * callers suspend instead of blocking their own thread.
 */
package org.obtano.noisecar

import java.sql.DriverManager
import java.util.Properties

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.obtano.noisecapture.MainActivity

/**
 * Create database connection in IO thread.
 */
internal suspend inline fun openPGConnection(dbUrl: String?, props: Properties?) {
    withContext(Dispatchers.IO) {

        MainActivity.connection = DriverManager.getConnection(dbUrl, props)
    }
}
