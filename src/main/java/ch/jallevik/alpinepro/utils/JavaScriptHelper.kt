/*
 * Drives a map page loaded in an Android WebView by building JavaScript source strings in Kotlin
 * and running them through evaluateJavascript. Callers first load page settings and build a map,
 * then set up the editing object, then add and remove create, select, modify and snap tools on it,
 * and save or cancel its transaction. All scripts share the page globals `map` and `interaction`,
 * so anything that calls methods on `interaction` must run after initInteraction has created it.
 * Text values go through escapeJs before they are placed inside JavaScript quotes; numbers and
 * extent literals are inserted as they are.
 */
package ch.jallevik.alpinepro.utils

import android.util.Log
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Date

class JavaScriptHelper {

    companion object {
        /**
         * The page query string decides `unit` and `language`, with 'meter' and 'de' as fallbacks.
         * The Kotlin `language` argument is used only in the strings handler URL. jQuery UI is
         * fetched with async:false, so it has finished loading before the $.getScript line runs.
         */
        fun init(map: WebView, language: String, onCompleted: () -> Unit) {
            val value = """
                var unit = 'meter';
                var language = 'de';
                var params = new URLSearchParams(window.location.search);
                if (params.get('unit') != null) {
                    unit = params.get('unit');
                }
                if (params.get('language') != null) {
                    language = params.get('language');
                }
                var unitFactor = {};
                unitFactor["meter"] = 1;
                unitFactor["foot"] = 3937 / 1200;

                var unitSc = {};
                unitSc["meter"] = "m";
                unitSc["foot"] = "ft";

                $.ajax({
                    async: false,
                    url: "jui/js/jquery-ui-1.8.20.min.js",
                    dataType: "script"
                });
                
                $.getScript(`../../StringsHandler.ashx?languageCode=${escapeJs(language)}`);
                """

            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun init2DMap(
            map: WebView,
            maxExtent: String,
            projection: String,
            projDef: String,
            unit: String,
            startExtent: String,
            onCompleted: () -> Unit
        ) {
            // maxExtent and startExtent are not escaped and are pasted in as JavaScript code, so
            // they must already be valid literals such as "[-146254, 238572, -145724, 238942]".
            // `map` is assigned with no `var`, so it is the same page global that the interaction
            // scripts use.
            val value = "map = new MapAlpinePro('map', $maxExtent, '${escapeJs(projection)}', '${escapeJs(projDef)}', '${escapeJs(unit)}', $startExtent);"
            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun init3DMap(
            map: WebView,
            maxExtent: String,
            projection: String,
            projDef: String,
            unit: String,
            startExtent: String,
            onCompleted: () -> Unit
        ) {
            // The projection string goes into the Projection object and is also passed again as
            // the last argument.
            val value = "var map = new MapCesium('map', $startExtent, $maxExtent, new Projection('${escapeJs(projection)}', '${escapeJs(projDef)}'), '${escapeJs(projection)}');"
            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun initSnowHeightTooltips(
            map: WebView,
            onCompleted: () -> Unit
        ) {
            val value = "initializeInteraction();"
            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun getCurrentMapExtent(
            map: WebView,
            onCompleted: (String) -> Unit) {
            // The immediately invoked function makes the extent the value of the script. The
            // WebView hands that value to the callback as a JSON-encoded string, which reaches
            // onCompleted without being parsed.
            val value = "(function() { return map.getViewExtent(); })();"
            map.evaluateJavascript(value) {
                onCompleted(it)
            }
        }

        fun setCurrentMapExtent(
            map: WebView,
            center: List<Double>,
            resolution: Double,
            rotation: Double,
            onCompleted: (String) -> Unit) {
            // Kotlin's List.toString gives a JavaScript array literal. For example, listOf(1.5,
            // 2.0) becomes "[1.5, 2.0]", and Double values always print with a '.' decimal point
            // whatever the locale.
            val value = "map.setViewExtent(${center}, ${resolution}, ${rotation});"
            map.evaluateJavascript(value) {
                onCompleted(it)
            }
        }

        fun initInteraction(map: WebView, onCompleted: () -> Unit) {
            // The map is built with fixed extents and projection and no caller input. The two
            // feature layers are read back with getLayer so they can be registered on the new
            // global `interaction`, one as "Point" and one as "LineString".
            val value = """
                map = new MapAlpinePro('map', [-146254, 238572, -145724, 238942], 'EPSG:31255', '+proj=tmerc +lat_0=0 +lon_0=13.33333333333333 +k=1 +x_0=0 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs', 'm', [-146254, 238572, -145724, 238942]);
                map.addXYZLayer('google_satelite', 'https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}', 1, 0, true);
                map.addWFSLayer('SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef:COLLECTOR_POINT', 'https://geoserver.example/geoserver/SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef/wfs', 'COLLECTOR_POINT', 'EPSG:3857', 1, 1, true, "COLLECTOR_POINT", "http://SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef", null);
                map.addWFSLayer('SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef:COLLECTOR_POLYLINE', 'https://geoserver.example/geoserver/SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef/wfs', 'COLLECTOR_POLYLINE', 'EPSG:3857', 1, 0, true, "COLLECTOR_POLYLINE", "http://SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef", null);
                var wfslPoint = map.getLayer('SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef:COLLECTOR_POINT');
                var wfslPolyline = map.getLayer('SYS_WS_innsbruck_8055a816-5148-42e8-8f5f-ce33364182ef:COLLECTOR_POLYLINE');

                interaction = new Interaction(map.map, wfslPoint);
                interaction.addLayer(wfslPoint, "Point");
                interaction.addLayer(wfslPolyline, "LineString");
                """

            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun addSelectInteraction(map: WebView, onCompleted: () -> Unit) {
            val value = "interaction.addSelection();"
            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun addCreateInteraction(map: WebView, attributeType: Int, geometry: String, value: String) {
            // The pattern uses the device's default time zone and locale. The result is quoted
            // into the script below without escaping.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = Date()
            val dateString = sdf.format(date)
            // removeAll clears any earlier tool before the create tool is added. The second
            // callback stamps each new feature with the escaped properties text, the type, the
            // creation time and a tenant of '1', and snapping is added last.
            val script = """
                interaction.removeAll();
                interaction.addCreate('${escapeJs(geometry)}', $attributeType, function () { }, function (feature) {
                    feature.set('PROPERTIES', '${escapeJs(value)}');
                    feature.set('TYPE', $attributeType);
                    feature.set('CREATIONDATE', '$dateString');
                    feature.set('TENANT_ID', '1');
                });
                interaction.addSnap();
                """

            executeEvaluateJavascript(map, script) {}
        }

        fun addModifyInteraction(map: WebView) {
            val modifyScript = "interaction.addModify();"
            // The snap script is sent only from the completion callback, so snapping is added
            // after the modify tool exists.
            executeEvaluateJavascript(map, modifyScript) {
                val snapScript = "interaction.addSnap();"
                executeEvaluateJavascript(map, snapScript) {}
            }
        }

        fun updateProperties(
            map: WebView,
            value: String) {
            val script = "interaction.updateProperties('${escapeJs(value)}');"
            executeEvaluateJavascript(map, script) {}
        }

        fun saveTransaction(
            map: WebView,
            geometry: String) {
            val script = "interaction.saveTransaction();"
            executeEvaluateJavascript(map, script) {}
        }

        fun deleteFeatureAndRemoveInteraction(map: WebView, onCompleted: () -> Unit) {
            // The three calls run in one script, so the deletion is saved before the tools are
            // removed, with no round trip back to Kotlin in between.
            val value = """
                interaction.deleteSelectedFeatures();
                interaction.saveTransaction();
                interaction.removeAll();
                """

            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun saveTransactionAndRemoveInteraction(map: WebView, onCompleted: () -> Unit) {
            val saveTransactionScript = "interaction.saveTransaction();"
            // The save and removeAll steps are chained, so onCompleted fires only after both
            // scripts have run.
            executeEvaluateJavascript(map, saveTransactionScript) {
                val removeInteractionScript = "interaction.removeAll();"
                executeEvaluateJavascript(map, removeInteractionScript, onCompleted)
            }
        }

        fun cancelTransactionAndRemoveInteraction(map: WebView, onCompleted: () -> Unit) {
            val cancelTransactionScript = "interaction.cancelTransaction();"
            // This follows the save variant step for step, but it discards the pending edits
            // rather than storing them.
            executeEvaluateJavascript(map, cancelTransactionScript) {
                val removeInteractionScript = "interaction.removeAll();"
                executeEvaluateJavascript(map, removeInteractionScript, onCompleted)
            }
        }

        fun removeInteraction(map: WebView) {
            val value = "interaction.removeAll();"
            executeEvaluateJavascript(map, value) {}
        }

        fun updateUserLocation(
            map: WebView,
            latitude: Double,
            longitude: Double,
            onCompleted: () -> Unit) {
            val value = "map.updateUserLocation($latitude, $longitude);"
            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun animateToUserLocation(
            map: WebView,
            zoom: Int,
            onCompleted: () -> Unit
        ) {
            val value = "map.animateToUserLocation($zoom);"
            executeEvaluateJavascript(map, value, onCompleted)
        }

        fun clickToUserLocation(map: WebView) {
            // The feature is built from the map's own user-location text, so it depends on
            // updateUserLocation having run before.
            val value = "interaction.createFeature(map.getUserLocationText());"
            executeEvaluateJavascript(map, value) {}
        }

        fun toggleDeleteFeature(map: WebView) {
            val value = "interaction.toggleDeleteFeature();"
            executeEvaluateJavascript(map, value) {}
        }

        // Logs the script, runs it in the web view and ignores its result
        fun executeEvaluateJavascript(map: WebView, jsValue: String, onCompleted: () -> Unit) {
            Log.d("JS", jsValue)
            // evaluateJavascript is asynchronous, and its callback runs on the UI thread after the
            // script has been evaluated. Callers that need ordering therefore start the next
            // script from onCompleted.
            map.evaluateJavascript(jsValue) { onCompleted() }
        }

        /**
         * Makes text safe to place inside single-quoted, double-quoted or backtick JavaScript
         * literals. Each quote, backslash, backtick and '$' gets a backslash, so "it's \$x"
         * becomes "it\'s \\\$x". Line and paragraph separators become escape sequences so they
         * cannot end the literal.
         */
        private fun escapeJs(text: String): String {
            val sb = StringBuilder(text.length)
            for (c in text) {
                when (c) {
                    '\\' -> sb.append("\\\\")
                    '\'' -> sb.append("\\'")
                    '"' -> sb.append("\\\"")
                    '`' -> sb.append("\\`")
                    '$' -> sb.append("\\\$")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\u2028' -> sb.append("\\u2028")
                    '\u2029' -> sb.append("\\u2029")
                    else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
                }
            }
            return sb.toString()
        }
    }
}
