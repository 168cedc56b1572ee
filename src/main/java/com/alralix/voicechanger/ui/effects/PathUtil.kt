package com.alralix.voicechanger.ui.effects

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Turns a picked audio Uri into a file path: file: Uris, documents of the external-storage and
 * media providers, and content: Uris whose provider has the DATA column. Null when none applies.
 */
object PathUtil {
    fun getPath(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids are "<volume or type>:<path or id>", e.g. "primary:Music/a.mp3" or "audio:42".
            val split = DocumentsContract.getDocumentId(uri).split(":")
            when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    return Environment.getExternalStorageDirectory().path + "/" + split[1]
                "com.android.providers.media.documents" ->
                    return getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", arrayOf(split[1]))
            }
        }
        return when (uri.scheme?.toLowerCase()) {
            "content" -> getDataColumn(context, uri, null, null)
            "file" -> uri.path
            else -> null
        }
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use {
            if (it.moveToFirst()) return it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
        }
        return null
    }
}
