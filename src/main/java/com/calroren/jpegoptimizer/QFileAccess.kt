package com.calroren.jpegoptimizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.DocumentsContract

// Return true, if JPEG folder is not null,
// and there is no permission from user to read/write it.
fun needConfirmAccess(context: Activity) : Boolean {
    if (Prefs.getJPEGDir(context) == null) return false
    try {
        // Both read and write must be granted. The two flags are separate bits, so adding them
        // gives the same value as or-ing them.
        if (context.checkCallingOrSelfUriPermission(
                Prefs.getJPEGDir(context),
                Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED) return false
    } catch (e: Throwable) {}
    return true
}

// If JPEG folder is set but not accessible, ask the user to pick it again
// so that read/write permission is granted.
fun checkJPEGFolderAccess(context: Activity) {
    if (Prefs.getJPEGDir(context) == null) return
    try {
        if (context.checkCallingOrSelfUriPermission(
                Prefs.getJPEGDir(context),
                Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED
        ) return
    } catch (e: Throwable) {
    }

    val builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.no_access_to_jpeg)
    builder.setPositiveButton(android.R.string.ok) {dialog,which ->
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Opens the picker at the saved folder so the user can grant access to it again.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Prefs.getJPEGDir(context))
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
        // The picked tree comes back to onActivityResult with JPEG_WRITE_CODE.
        context.startActivityForResult(intent, ImageFileUtils.JPEG_WRITE_CODE)
    }
    builder.show()
}
