/*
 * Drives the Contacts screen, reached from the new-chat dialog, against a fake address book and
 * the test server. It checks that numbers matching server users are listed before those that can
 * only be invited, and it covers the denied-permission path. It also covers search by username and
 * number, opening a chat or a share sheet, and the status text when discovery fails. FakeContacts
 * is registered under the contacts authority so the screen's query returns fixed rows;
 * openContacts sets those rows in its companion field before each launch. Views are found by
 * walking the decor view tree, and the list is laid out by hand before its rows are read.
 */
package com.raltarex.blackbird.contacts

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.raltarex.blackbird.AppTest
import com.raltarex.blackbird.R
import com.raltarex.blackbird.chats.ChatActivity
import com.raltarex.blackbird.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The device's address book under Robolectric: Phone rows sorted by name, as the query asks. */
class FakeContacts : ContentProvider() {
    /**
     * Pairs of display name and phone number, set by openContacts before the provider is
     * registered.
     */
    companion object { var rows = listOf<Pair<String, String>>() }
    override fun onCreate() = true
    /**
     * Ignores projection, selection, arguments and sort, and returns both columns with the rows
     * sorted by name, as a sorted Phone query would.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
            .apply { rows.sortedBy { it.first }.forEach { addRow(arrayOf(it.first, it.second)) } }
    /**
     * Read-only: type lookups and writes do nothing and return null or zero rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

class ContactsTest : AppTest() {

    /** Chats tab → the new-chat dialog → Contacts. */
    private fun openContacts(grant: Boolean): Activity {
        // Zed's number repeats Aaron's, Short has only three digits and No Plus has no "+" prefix;
        // the granted test expects four names listed, leaving out Zed and Short.
        FakeContacts.rows = listOf(
            "Bob Builder" to "+1 (555) 010-1002", "Zed" to "+44 20 7946 0000", "B. Smith" to "+1 555 010 1003",
            "Aaron" to "+44 20 7946 0000", "Short" to "123", "No Plus" to "1 555 010 1004",
        )
        // Registering under ContactsContract.AUTHORITY makes the screen's resolver queries reach
        // FakeContacts.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        // The permission is fixed before the screen starts, so the screen sees it on its first
        // check.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        else shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        signIn("alice")
        start().click(R.id.fab_new_chat)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Runs the pending main-thread work from the click so the started activity is there for
        // next().
        shadowOf(Looper.getMainLooper()).idle()
        // When access is granted, waits until the status mentions invites, meaning discovery has
        // finished; a denied screen never reaches that text.
        return next().also { c -> if (grant) waitFor { c.status().contains("to invite") } }
    }

    private fun Activity.views(): List<View> = window.decorView.all()

    /**
     * The first view of type T in the order the tree walk yields them; throws if there is none.
     */
    private inline fun <reified T : View> Activity.first(): T = views().filterIsInstance<T>().first()

    /** The status line: the screen's first plain text below the search box. */
    private fun Activity.status() = views().filterIsInstance<TextView>().first { it !is EditText }.text.toString()

    private fun Activity.names(): List<String> {
        val rv = first<RecyclerView>()
        // Measures with 0 specs, which means UNSPECIFIED, then lays out at 1080×4000 so every row
        // gets a child; childCount only counts laid-out rows.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
    }

    @Test
    fun grantedListsUsersFirstAndOpensTheirChat() {
        val contacts = openContacts(grant = true)
        // Users come first, then invites, each group in name order ("B. Smith" sorts before "Bob
        // Builder").
        assertEquals("2 on Blackbird · 2 to invite", contacts.status())
        assertEquals(listOf("B. Smith", "Bob Builder", "Aaron", "No Plus"), contacts.names())
        contacts.clickText("Bob Builder")
        // The chat starts only after a server call returns, so the test waits for it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        // The chat id passed on is the server's chat between alice and bob.
        assertEquals(server.openChat(server.userId("alice"), server.userId("bob")), chat.getLongExtra("chat_id", 0))
        assertEquals("bob", chat.getStringExtra("peer_display"))
    }

    @Test
    fun refusedShowsTheDenialAndNoSpinner() {
        val contacts = openContacts(grant = false)
        // Delivers the denial straight to the activity, as the system would after the permission
        // dialog.
        contacts.onRequestPermissionsResult(42, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied. Enable Contacts access in Settings to see your contacts.", contacts.status())
        // The spinner is gone once access is refused.
        assertEquals(View.GONE, contacts.first<ProgressBar>().visibility)
    }

    @Test
    fun searchByUsernameAndNumberAndInviteTheRest() {
        val contacts = openContacts(grant = true)
        val search = contacts.first<EditText>()
        search.setText("carol")
        // "carol" appears in no contact name, so B. Smith matches through its server username.
        assertEquals(listOf("B. Smith"), contacts.names())
        search.setText("7946")
        // Digits match the number; Zed shares it but was dropped as a duplicate, so only Aaron
        // remains.
        assertEquals(listOf("Aaron"), contacts.names())
        contacts.clickText("Aaron")
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Aaron is no user, so tapping him opens a chooser whose invite text starts with his name.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Hey Aaron"))
    }

    @Test
    fun discoveryFailureListsEveryoneAsAnInvite() {
        // A server URL on port 9 makes discovery fail, so every kept contact is counted as an
        // invite and the error follows in the status.
        Prefs.put("server_url", "http://127.0.0.1:9")
        val contacts = openContacts(grant = true)
        assertEquals("4 to invite · Can't reach the server. Check your connection and try again.", contacts.status())
    }
}
