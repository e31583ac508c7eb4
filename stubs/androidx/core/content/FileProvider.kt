// Stand-in for androidx.core.content.FileProvider (Android-only AAR): serves the app's own files
// under the roots its android.support.FILE_PROVIDER_PATHS resource names (files-path,
// cache-path) as content:// URIs, read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * The file is always opened read-only, whatever mode is asked for. The library's FileProvider
     * honours write modes such as "w".
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileForUri(context!!, uri)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The library's FileProvider gives a MIME type from the file extension in getType, a cursor of
     * display name and size from query, and deletes the file in delete. Here these give null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int = 0

    companion object {
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
            val parser = info?.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path").orEmpty())
            }
            return roots
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries.first { path.startsWith(it.value.canonicalPath + File.separator) }
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.substring(root.canonicalPath.length + 1), "/")).build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!).getValue(uri.pathSegments.first()).canonicalFile
            val file = File(root, uri.pathSegments.drop(1).joinToString(File.separator)).canonicalFile
            require(file.path.startsWith(root.path + File.separator)) { "Outside $root: $uri" }
            return file
        }
    }
}
