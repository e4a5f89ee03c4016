/*
 * Keeps film records (title, date as epoch milliseconds, filer text and page number) in one SQLite
 * table through Anko's managed helper. It offers bulk CSV import, a filtered and sorted id lookup,
 * single-row fetch, insert or replace by id, deletion and a row count. Every public method opens
 * the shared connection inside use, so callers need no open or close order. Reads usually go
 * through toIndex for an ordered id array, then toItem for each id.
 */
package es.alneno.myfilms.databases

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import es.alneno.myfilms.Item
import es.alneno.myfilms.Order
import es.alneno.myfilms.TAG
import java.text.DateFormat
import java.text.ParseException
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction

class FilmDataBase(context: Context): ManagedSQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    companion object {
        const val TABLE_NAME = "MyFilmsTable"
        const val DB_NAME = "MyFilms.sqlite"
        const val DB_VERSION = 1

        const val ID = "Id"
        const val TITLE = "Title"
        const val DATE = "Date"
        const val FILER = "Filer"
        const val PAGE = "Page"
    }

    /**
     * Passing true creates the table only if it is absent; ID is INTEGER PRIMARY KEY, so SQLite
     * assigns it whenever an insert omits it.
     */
    override fun onCreate(dataBase: SQLiteDatabase?) {
        dataBase?.createTable(TABLE_NAME, true,
                ID to INTEGER + PRIMARY_KEY,
                TITLE to TEXT,
                DATE to INTEGER,
                FILER to TEXT,
                PAGE to INTEGER)
    }

    /**
     * Any schema change discards every stored row, because the table is dropped and rebuilt empty.
     */
    override fun onUpgrade(dataBase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        dataBase?.dropTable(TABLE_NAME, true)
        onCreate(dataBase)
    }

    /**
     * Row 0 is treated as a header and skipped. Each later row is split on semicolons, and field 0
     * is ignored in favour of a generated id. Rows with fewer than five fields, or with a date
     * that does not parse, are dropped silently. A page such as "abc" is stored as 0. All inserts
     * share one transaction.
     */
    fun fromCSV(csv : Array<String>) {
        // Dates are parsed with the device locale's short format, so the same file can import
        // differently on differently configured devices.
        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        use {
            transaction {
                // With zero or one line, this range is empty and nothing is inserted.
                for (i in 1..csv.lastIndex) {
                    try {
                        val fields = csv[i].split(";")
                        val title = fields[1]
                        val date = fields[2]
                        val filer = fields[3]
                        val page = fields[4]
                        var intPage = 0
                        try {
                            intPage = Integer.parseInt(page)
                        }catch (e: NumberFormatException) {
                        }
                        insert(TABLE_NAME,
                                TITLE to title,
                                DATE to dateFormat.parse(date)?.time,
                                FILER to filer,
                                PAGE to intPage)
                    } catch (e: IndexOutOfBoundsException) {
                    } catch (e: ParseException) {
                    } catch (e: Exception) {
                        Log.d(TAG, "Exception: ", e)
                    }
                }
            }
        }
    }

    /**
     * A non-null title filters by substring, so "war" matches any title containing it; null
     * returns all ids. The ids come back in the requested order.
     */
    fun toIndex(title : String?, sort: Order) : IntArray {
        var ids: List<Int> = listOf()
        use {
            var query = select(TABLE_NAME, ID)
            if (title != null)
                query = query.whereSimple("($TITLE LIKE ?)", "%$title%")
            when (sort) {
                // LOCALIZED is Android's collator for the current locale, so accented titles sort
                // alphabetically rather than by code point.
                Order.TITLE -> query = query.orderBy("$TITLE COLLATE LOCALIZED")
                Order.DATE -> query = query.orderBy(DATE)
                Order.DATE_INVERSE -> query = query.orderBy(DATE, SqlOrderDirection.DESC)
                Order.NONE -> {}
            }
            val parser = object : RowParser<Int> {
                override fun parseRow(columns: Array<Any?>): Int {
                    // Anko returns SQLite integers as Long, so they are narrowed to Int here.
                    return (columns[0] as Long).toInt()
                }
            }
            ids = query.exec { parseList(parser) }
        }
        return ids.toIntArray()
    }

    fun toItem(id : Int) : Item? {
        var item: Item? = null
        use {
            val query = select(TABLE_NAME)
                    .whereSimple("($ID = ?)", id.toString())
            val parser = object : RowParser<Item> {
                // Column positions follow the column order in onCreate: id, title, date, filer,
                // page.
                override fun parseRow(columns: Array<Any?>): Item {
                    val id = (columns[0] as Long).toInt()
                    val title = columns[1] as String
                    val date = columns[2] as Long
                    val filer = columns[3] as String
                    val page = (columns[4] as Long).toInt()
                    return  Item(id, title, date, filer, page)
                }
            }
            item = query.exec { parseSingle(parser) }
        }
        return item
    }

    /**
     * When new is true, SQLite picks the id. Otherwise the old row is deleted and re-inserted with
     * the same id, which replaces the record in place.
     */
    fun fromItem(item : Item, new : Boolean) {
        use {
            if (new)
                insert(TABLE_NAME,
                        TITLE to item.title,
                        DATE to item.date,
                        FILER to item.filer,
                        PAGE to item.page.toLong())
            else {
                // Anko substitutes the named {ID} argument into the where clause.
                delete(TABLE_NAME, "$ID = {ID}", "ID" to item.id.toLong())
                insert(TABLE_NAME,
                        ID to item.id,
                        TITLE to item.title,
                        DATE to item.date,
                        FILER to item.filer,
                        PAGE to item.page.toLong())
            }
        }
    }

    /**
     * Removes all rows but keeps the table.
     */
    fun delete() {
        use {
            delete(TABLE_NAME, null, null)
        }
    }

    fun delete(id : Int) {
        use {
            delete(TABLE_NAME, "$ID = {ID}", "ID" to id.toLong())
        }
    }

    fun nItems() : Long {
        var n: Long = 0
        use {
            n = DatabaseUtils.queryNumEntries(this, TABLE_NAME)
        }
        return n
    }
}
