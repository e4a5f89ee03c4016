// Stand-in for Anko's SQLite helpers, which no registry serves: only the members that
// databases/FilmDataBase.kt calls, written over android.database.sqlite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {
    /**
     * Opens the database for [f] and closes it afterwards, so the file on disk is complete between
     * calls.
     */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T =
        try {
            writableDatabase.f()
        } finally {
            // This closes after every call, even a call nested inside another use. Anko's use
            // counts open calls and closes the database only when the outermost one returns.
            close()
        }
}

class SqlType(private val definition: String) {
    operator fun plus(modifier: SqlType) = SqlType("$definition $modifier")

    override fun toString() = definition
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")

enum class SqlOrderDirection { ASC, DESC }

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) =
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}$tableName " +
            columns.joinToString(prefix = "(", postfix = ")") { "${it.first} ${it.second}" })

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) =
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}$tableName")

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, ContentValues().apply {
        // Values other than null, Int and Long go in as text here. Anko's insert keeps Boolean,
        // Byte, Short, Double, Float and ByteArray as their own types and throws for any other
        // type.
        for ((column, value) in values) when (value) {
            null -> putNull(column)
            is Int -> put(column, value)
            is Long -> put(column, value)
            else -> put(column, value.toString())
        }
    })

/**
 * Each "{NAME}" in [whereClause] becomes a '?' bound to the value that [args] gives NAME.
 */
fun SQLiteDatabase.delete(tableName: String, whereClause: String, vararg args: Pair<String, Any>): Int {
    val named = args.toMap()
    val bound = mutableListOf<String>()
    val where = Regex("\\{(\\w+)\\}").replace(whereClause) {
        bound += named.getValue(it.groupValues[1]).toString()
        "?"
    }
    return delete(tableName, where, bound.toTypedArray())
}

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) =
    SelectQueryBuilder(this, tableName, arrayOf(*columns))

class SelectQueryBuilder(
    private val dataBase: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private val orderBy = mutableListOf<String>()

    fun whereSimple(select: String, vararg args: String) = apply {
        selection = select
        selectionArgs = arrayOf(*args)
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply {
        orderBy += "$value $direction"
    }

    fun <T> exec(f: Cursor.() -> T): T =
        dataBase.query(
            tableName,
            if (columns.isEmpty()) null else columns,
            selection,
            selectionArgs,
            null,
            null,
            if (orderBy.isEmpty()) null else orderBy.joinToString()
        ).use { it.f() }
}

private fun Cursor.row(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> getString(it)
    }
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> =
    generateSequence { if (moveToNext()) parser.parseRow(row()) else null }.toList()

/**
 * Null when the query gave no row.
 */
fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T? =
    if (moveToFirst()) parser.parseRow(row()) else null
