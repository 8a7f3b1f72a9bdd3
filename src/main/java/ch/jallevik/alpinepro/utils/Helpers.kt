/*
 * Gathers stateless helpers: the Basic auth header, accent-coloured tag chips, and conversions
 * between the server date string format and local display text, epoch milliseconds or a Calendar.
 * Each date helper builds a new SimpleDateFormat per call and parses with SERVER_DATE_FORMAT
 * before reformatting. A parse failure never escapes: depending on the method it gives "", null, 0
 * or the current time. Error codes map to localized resource strings.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.util.Base64
import androidx.core.content.ContextCompat
import ch.jallevik.alpinepro.R
import java.io.UnsupportedEncodingException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Helpers{

    //region Companion functions
    companion object {

        /**
         * Example: email "a", password "b" gives "a:b", Base64 "YTpi", so the result is "Basic
         * YTpi". NO_WRAP keeps line breaks out of the header value.
         */
        fun getAuthToken(email: String, password: String): String{
            var ret = ByteArray(0)
            try {
                ret = "$email:$password".toByteArray(charset("UTF-8"))
            } catch ( e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return "Basic " + Base64.encodeToString(ret, Base64.NO_WRAP)
        }

        /**
         * Each comma-separated tag, untrimmed, becomes " tag   "; the span stops two characters
         * short, so the colour covers the leading space, the tag and one trailing space, leaving a
         * two-space gap. Example "ab,c": " ab   " spans 0 to 4, then " c   " spans 6 to 9.
         */
        fun convertToTagsText(context : Context, text: String) : SpannableStringBuilder {
            var tagsSpannable = SpannableStringBuilder()
            var p = 0
            if (text.isNotEmpty()){
                val tagsArray = text.split(",")
                for (tag in tagsArray){
                    val item = " " + tag + "   "
                    tagsSpannable.append(item)
                    tagsSpannable.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), p, p + item.length - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // p tracks the start of the next item within the builder, so each span lines
                    // up with its own text.
                    p += item.length
                }
            }

            return tagsSpannable
        }

        /**
         * Formats epoch milliseconds with DISPLAY_TIME_DATE_FORMAT in the device's default time
         * zone and locale.
         */
        fun getFormattedLongDate(value : Long) : String{
            try{
                val localDateFormatter = SimpleDateFormat(DISPLAY_TIME_DATE_FORMAT)
                return localDateFormatter.format(Date(value))
            }catch (e: ParseException){
                return ""
            }
        }

        /**
         * Shows a server date string in the device's LONG date style, or "" when it cannot be
         * parsed.
         */
        fun getFormattedLongDate(value : String) : String{
            val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
            try{
                val dte = stsDateFormatter.parse(value)
                val localDateFormatter = DateFormat.getDateInstance(DateFormat.LONG)
                return localDateFormatter.format(dte)
            }catch (e: ParseException){
                return ""
            }
        }

        /**
         * Null, empty and unparseable input all return 0, the same value as the epoch itself.
         */
        fun getDateFromFormattedString(value : String?) : Long {
            if (!value.isNullOrEmpty()) {
                val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
                try {
                    val dte = stsDateFormatter.parse(value)
                    return dte.time
                }catch (e: ParseException){
                    return 0
                }
            }

            return 0
        }

        /**
         * Shows only the time of day from a server date string, in the SHORT style.
         */
        fun getFormattedLongTime(value : String) : String{
            val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
            try{
                val dte = stsDateFormatter.parse(value)
                val localDateFormatter = DateFormat.getTimeInstance(DateFormat.SHORT)
                return localDateFormatter.format(dte)
            }catch (e: ParseException){
                return ""
            }
        }

        /**
         * Returns null both for null input and for a string that fails to parse.
         */
        fun getFormattedLongDateTime(value: String?) : String? {
            value?.let {
                val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
                try{
                    val dte = stsDateFormatter.parse(value)
                    val localDateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                    return localDateFormatter.format(dte)
                }catch (e: ParseException){
                    return null
                }
            }

            return null
        }

        /**
         * Starts from the parsed dateTime, or from now when it is null, then overrides each
         * non-null part. Month is zero-based as in Calendar, and the default lenient Calendar
         * rolls out-of-range values over. Example: dateTime null, hour 14, minute 5 gives today at
         * 14:05:00. An unparseable dateTime returns "".
         */
        fun getDateTimeAsServerDate(dateTime: String?, year: Int?, month: Int?, day: Int?, hour: Int?, minute: Int?)  : String{
            val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
            try{
                val cal = Calendar.getInstance()
                if (dateTime != null){
                    cal.time = stsDateFormatter.parse(dateTime)
                }
                if (year != null){
                    cal.set(Calendar.YEAR, year)
                }
                if (month != null){
                    cal.set(Calendar.MONTH, month)
                }
                if (day != null){
                    cal.set(Calendar.DATE, day)
                }
                if (hour != null){
                    cal.set(Calendar.HOUR_OF_DAY, hour)
                }
                if (minute != null){
                    cal.set(Calendar.MINUTE, minute)
                }
                // Seconds are always forced to 0, while milliseconds keep whatever the Calendar
                // held.
                cal.set(Calendar.SECOND, 0)

                val stsDate =  stsDateFormatter.format(cal.time)
                return stsDate

            }catch (e : ParseException){
                return ""
            }
        }

        /**
         * Converts a server date string into SERVER_DATE_FORMAT_UPDATE_TASK, or "" when parsing
         * fails.
         */
        fun getDateTimeAsServerDateForTaskUpdate(dateTime: String) : String {
            val serverFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
            val localFormatter = SimpleDateFormat(SERVER_DATE_FORMAT_UPDATE_TASK)
            try {
                val cal = Calendar.getInstance()
                cal.time = serverFormatter.parse(dateTime)
                return localFormatter.format(cal.time)
            } catch (e: ParseException) {
                return ""
            }
        }

        /**
         * Falls back to the current time when dateTime is null or fails to parse, so callers
         * always receive a usable Calendar.
         */
        fun getDateTime(dateTime: String?) :  Calendar {
            val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
            val cal = Calendar.getInstance()
            try {
                if (dateTime != null) cal.time = stsDateFormatter.parse(dateTime)
            } catch (e: ParseException) {
            }

            return cal
        }

        /**
         * The inverse direction: parses value with the caller's pattern and writes it in server
         * format, or "" on failure.
         */
        fun getDateTimeAsServerTime(format: String, value: String) : String {
            val stsDateFormatter = SimpleDateFormat(SERVER_DATE_FORMAT)
            val formatter = SimpleDateFormat(format)
            try {
                val cal = Calendar.getInstance()
                cal.time = formatter.parse(value)
                return stsDateFormatter.format(cal.time)
            } catch (e: ParseException) {
                return ""
            }
        }

        fun getLocalizedMessageFromErrorCode(context: Context, code: ErrorCodes?, returnedMessage: String) : String{
            // HTTP_UNKNOWN passes the server's message through, UNKNOWN_HOST shares the
            // no-connection text, and a null code or any unlisted code falls through to the
            // generic unknown-error string below.
            when(code){
                ErrorCodes.EMAIL_EMPTY -> return context.resources.getString(R.string.error_login_email_empty)
                ErrorCodes.PASSWORD_EMPTY -> return context.resources.getString(R.string.error_login_password_empty)
                ErrorCodes.TENANT_EMPTY -> return context.resources.getString(R.string.error_login_tenant_empty)
                ErrorCodes.HTTP_UNAUTHORIZED -> return context.resources.getString(R.string.error_http_unauthorized)
                ErrorCodes.HTTP_NOT_FOUND -> return context.resources.getString(R.string.error_http_not_found)
                ErrorCodes.NO_CONNECTION -> return context.resources.getString(R.string.error_no_connection)
                ErrorCodes.HTTP_UNKNOWN -> return returnedMessage
                ErrorCodes.UNKNOWN_HOST -> return context.resources.getString(R.string.error_no_connection)
                ErrorCodes.DESCRIPTION_EMPTY -> return context.resources.getString(R.string.error_no_description)
                ErrorCodes.MOBILE_ACCESS_DISABLED -> return context.resources.getString(R.string.error_mobile_access_disabled)
                else -> {}
            }

            return context.resources.getString(R.string.error_http_unknown)
        }


    }
    //endregion
}
