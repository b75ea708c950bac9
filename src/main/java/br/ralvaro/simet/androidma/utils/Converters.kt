/*
 * Room type converters that store Date as an epoch-millisecond Long and store JsonObject and
 * string lists as JSON text, restoring them with Gson. Each JSON method builds a fresh Gson
 * instance.
 */
package br.ralvaro.simet.androidma.utils

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // A null timestamp maps to a null Date, and dateToTimestamp maps null back the same way.
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun JsonObjectToString(jsonObject: JsonObject): String {
        return Gson().toJson(jsonObject)
    }

    @TypeConverter
    fun restoreJsonObject(objectString: String): JsonObject {
        return Gson().fromJson(objectString, JsonObject::class.java)
    }

    @TypeConverter
    fun stringListToString(stringList: List<String>): String {
        return Gson().toJson(stringList)
    }

    @TypeConverter
    fun restoreStringList(jsonArray: String): List<String> {
        // Parses into an Array<String> first, then copies it into a List.
        return Gson().fromJson(jsonArray, Array<String>::class.java).toList()
    }
}
