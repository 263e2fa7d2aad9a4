/*
 * Lets the user choose, for each visible device contact with an email address or mobile number,
 * which of those values (or Skip) to share with, and keeps each choice in a local sharing table
 * keyed by contact id. loadContacts joins the contacts provider with that table, and both counts
 * and lists the results; saveSharing and saveSelections write choices back. Mail goes through the
 * SMTP session held in mailer, which the first sendEmail opens from the userName and password
 * fields and logout closes. SMS goes through the platform SmsManager.
 */
package com.nortetec.elist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SimpleSMTPHeader;
import org.apache.http.auth.InvalidCredentialsException;

public class ActivityContactPicker extends SherlockListActivity implements View.OnClickListener {
    String userName;
    String password;
    /**
     * Key passed to CipherUtil.decrypt for the stored login and password in the send button
     * handler.
     */
    final String key = "CHANGEME";

    public ListView listView;
    public int[] ids = {};

    /**
     * Open SMTP session shared by successive sendEmail calls; null means not logged in, and logout
     * sets it back to null.
     */
    AuthenticatingSMTPClient mailer = null;

    /**
     * Counts contacts without building a list or reporting progress, then records the current time
     * in milliseconds with both counts. When loading fails, the null result leaves the stored
     * statistics untouched.
     */
    static void reportStats(Context context) {
        IntPair nums = loadContacts(null, context, null);
        if (nums != null) {
            smartlist.setLastContactShare(System.currentTimeMillis(), nums.first, nums.second, context);
        }
    }

    /**
     * Disconnects and throws when the last reply is a 4xx or 5xx code, so a caller never goes on
     * after a failed command; 2xx and 3xx replies pass, for example 250 after MAIL FROM or 235
     * after authentication.
     */
    private static void checkSmtpReply(AuthenticatingSMTPClient s) throws IOException {
        int code = s.getReplyCode();
        boolean isTransientError = code >= 400 && code < 500;
        if (isTransientError) {
            s.disconnect();
            throw new IOException("Transient SMTP error " + s.getReplyCode());
        }
        code = s.getReplyCode();
        boolean isPermanentError = code >= 500 && code < 600;
        if (isPermanentError) {
            s.disconnect();
            throw new IOException("Permanent SMTP error " + s.getReplyCode());
        }
    }

    /**
     * Opens a session with the current userName and password fields. Any failure, including a
     * rejected reply, yields false and leaves mailer as it was.
     */
    final boolean login() {
        try {
            mailer = openSmtp("smtp.gmail.com", userName, password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static AuthenticatingSMTPClient openSmtp(String host, String userName, String password) throws IOException, GeneralSecurityException {
        // The arguments select TLS as the protocol for the STARTTLS upgrade and UTF-8 as the
        // command encoding.
        AuthenticatingSMTPClient s = new AuthenticatingSMTPClient("TLS", "UTF-8");
        // After connect and again after login the reply code is checked, so a rejected greeting
        // stops before credentials are sent.
        s.connect(host);
        checkSmtpReply(s);
        // EHLO, STARTTLS when the server offers it, then AUTH PLAIN.
        s.elogin("localhost");
        // EHLO is sent again over the encrypted channel because the server's capabilities must be
        // asked for anew after the upgrade; when execTLS returns false the session goes on
        // unencrypted.
        if (s.getReplyString().contains("STARTTLS") && s.execTLS())
            s.elogin("localhost");
        s.auth(AuthenticatingSMTPClient.AUTH_METHOD.PLAIN, userName, password);
        checkSmtpReply(s);
        return s;
    }

    ArrayList contacts = new ArrayList();

    /**
     * Reads visible contacts with their email addresses and mobile numbers, joins each with its
     * sharing row and returns the counts in an IntPair. contacts is filled only when non-null, and
     * pl is notified only when non-null. Returns null when the database can't be opened or when
     * anything throws.
     */
    static IntPair loadContacts(ArrayList<Contact> contacts, Context context, ProgressListener pl) {
        IntPair ret = null;
        DatabaseHelper h = null;
        Cursor cur = null;
        try {
            h = new DatabaseHelper(context);
            SQLiteDatabase db = h.getWritableDatabase();
            if (db == null) {
                h.close();
            } else {
                String[] sharingColumns =
                        {
                                BaseColumns._ID,
                                "time",
                                "data"
                        };
                ret = new IntPair();
                int i = 0;
                Uri myUri = Contacts.CONTENT_URI;
                String[] projection =
                        {
                                Contacts._ID,
                                Contacts.DISPLAY_NAME,
                                Contacts.HAS_PHONE_NUMBER,
                        };
                ContentResolver cr = context.getContentResolver();
                // Only contacts in visible groups are read, ordered by display name with
                // locale-aware collation.
                String selection = Contacts.IN_VISIBLE_GROUP + " = '1'";
                String[] selectionArgs = null;
                String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

                String name;

                int total = 0;
                Contact record = null;
                cur = cr.query(myUri, projection, selection, selectionArgs, sortOrder);
                if (cur != null && cur.getCount() > 0) {
                    total = cur.getCount();
                    // Progress starts at 0 of total, and each row reports its index before any
                    // work, so three contacts give 0, 0, 1, 2 of 3.
                    if (pl != null) pl.onProgress(i, total);
                    while (cur.moveToNext()) {
                        if (pl != null) pl.onProgress(i++, total);

                        int nameIndex = cur.getColumnIndex(Contacts.DISPLAY_NAME);
                        int idIndex = cur.getColumnIndex(Contacts._ID);
                        int id = cur.getInt(idIndex);
                        name = cur.getString(nameIndex);

                        // Each address becomes an entry labeled Email in the same phones list that
                        // holds the numbers.
                        Cursor emails = cr.query(CommonDataKinds.Email.CONTENT_URI,
                                null, CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                        if (emails != null) {
                            while (emails.moveToNext()) {
                                // The record is built only once a contact has a value, and it
                                // carries over into the phone step for the same contact.
                                if (record == null) {
                                    record = new Contact(context);
                                }
                                int emailIndex = emails.getColumnIndex(CommonDataKinds.Email.DATA);

                                String value = emails.getString(emailIndex);
                                LabeledValue phone = new LabeledValue();
                                phone.value = value;
                                phone.label = "Email";
                                record.phones.add(phone);
                            }
                            emails.close();
                        }

                        boolean hasPhone = false;
                        int pCount = 0;

                        try {
                            // A missing or non-numeric HAS_PHONE_NUMBER leaves hasPhone false, so
                            // no phone query is made for that contact.
                            String n = cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
                            int hasPhoneNumber = Integer.parseInt(n);
                            hasPhone = hasPhoneNumber > 0;
                        } catch (Exception e) {
                        }

                        if (hasPhone) {
                            Cursor phones = cr.query(CommonDataKinds.Phone.CONTENT_URI,
                                    null, CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            if (phones != null) {
                                // A record is created even when the phone cursor has no rows; the
                                // empty-list check below then drops it.
                                if (record == null) {
                                    record = new Contact(context);
                                }
                                while (phones.moveToNext()) {
                                    int type = phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE));
                                    // Only mobile numbers are offered; home, work and other number
                                    // types are skipped.
                                    if (type == CommonDataKinds.Phone.TYPE_MOBILE) {
                                        String value = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                                        LabeledValue phone = new LabeledValue();
                                        phone.value = value;
                                        phone.label = "Mobile";
                                        record.phones.add(phone);
                                    }
                                }
                                phones.close();
                            }
                        }

                        // record is still null when no email row was read and no phone cursor came
                        // back.
                        if (record != null) {
                            pCount = record.phones.size();
                            // Contacts with no email and no mobile number are dropped before any
                            // counting.
                            if (pCount <= 0) {
                                record = null;
                                continue;
                            }
                            record.id = id;
                            record.name = name;

                            // Looks up the stored choice for this contact id. If there is no row,
                            // hash and time keep the values they got when the Contact was built.
                            Cursor c = db.query("sharing", sharingColumns, BaseColumns._ID + "=" + id, null, null, null, null);
                            if (c != null) {
                                if (c.moveToNext()) {
                                    record.hash = c.getInt(c.getColumnIndex("data"));
                                    record.time = c.getInt(c.getColumnIndex("time"));
                                }
                                c.close();
                            }

                            // first counts each contact offered at least one value, and second
                            // counts those whose hash is still -1. For example, 10 contacts with
                            // values, 4 of them without a stored choice, give first 10 and second
                            // 4.
                            ret.first++;
                            if (record.hash == -1) {
                                ret.second++;
                            } else {
                                if (record.hash != -1) {
                                    // Add a "Skip" choice and preselect the entry matching the stored hash
                                    LabeledValue phone = new LabeledValue();
                                    phone.value = "Do not send";
                                    phone.label = "Skip";
                                    record.phones.add(phone);

                                    // size covers the values plus the Skip entry just added. For a
                                    // contact with one email and one mobile the list is Email,
                                    // Mobile, Skip, so size is 3, and a stored hash equal to the
                                    // hash of Do not send selects index 2. When no value matches,
                                    // setSelected is not called and the adapter keeps its own
                                    // default.
                                    int size = pCount + 1;
                                    for (int inx = 0; inx < size; inx++) {
                                        LabeledValue p = (LabeledValue) record.phones.get(inx);
                                        if (p.value.hashCode() == record.hash) {
                                            record.adapter.setSelected(inx);
                                            break;
                                        }
                                    }

                                    // Only contacts whose hash is not -1 reach the list; the
                                    // others are only counted above.
                                    if (contacts != null) contacts.add(record);
                                }
                            }

                            // Cleared so the next contact starts without values from this one.
                            record = null;
                        }
                    }
                }
                if (cur != null) cur.close();
                h.close();
            }
        } catch (Exception e) {
            // Any failure discards the counts and closes the main cursor and the helper.
            ret = null;
            if (cur != null) cur.close();
            if (h != null) h.close();
        }
        return ret;
    }

    public ActivityContactPicker() {
        contacts = new ArrayList();
    }

    public static void startPicker(Context context) {
        context.startActivity(new Intent(context, ActivityContactPicker.class));
    }

    /**
     * Writes the choice for one contact: it updates the row with this id and inserts a row when
     * none matched. time is stored in whole seconds. Exceptions are swallowed, and the database
     * and helper are closed either way.
     */
    static void saveSharing(Context context, int id, int hash) {
        SQLiteDatabase db = null;
        int when = (int) (System.currentTimeMillis() / 1000);
        DatabaseHelper h = null;
        try {
            h = new DatabaseHelper(context);
            db = h.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("time", when);
            values.put("data", hash);
            int count = db.update("sharing", values, BaseColumns._ID + "=" + id, null);

            if (count == 0) {
                ContentValues init = new ContentValues();
                init.put(BaseColumns._ID, id);
                init.put("time", when);
                init.put("data", hash);
                db.insert("sharing", null, init);
            }
        } catch (Exception e) {
        }
        if (db != null) {
            db.close();
        }
        if (h != null) {
            h.close();
        }
    }

    /**
     * Logs in on the first call and reuses the session after that. The replies to MAIL FROM and
     * RCPT TO are each checked, so a refused sender or recipient disconnects and throws before any
     * data is sent. A null writer means DATA was not accepted, and the method then returns without
     * sending and without an error.
     */
    void sendEmail(String from, String to, String subject, String body) throws IOException, InvalidCredentialsException {
        if (mailer == null && !login()) {
            throw new InvalidCredentialsException("Failed to login");
        }
        mailer.setSender(from);
        checkSmtpReply(mailer);
        mailer.addRecipient(to);
        checkSmtpReply(mailer);
        Writer writer = mailer.sendMessageData();
        if (writer != null) {
            writer.write(new SimpleSMTPHeader(from, to, subject).toString());
            writer.write(body);
            // The writer is closed before completePendingCommand, which ends the data phase. Its
            // reply is then checked.
            writer.close();
            mailer.completePendingCommand();
            checkSmtpReply(mailer);
        }
    }

    /**
     * Sends through the default SmsManager with no sent or delivery intents, so the outcome isn't
     * reported back here.
     */
    static void sendSms(String number, String text) {
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }

    // Stores the choice of every listed contact whose selection changed
    void saveSelections() {
        // listView is assigned only in the partner branch of onClick, so that branch must have run
        // before this is called.
        int count = listView.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            Contact contact = (Contact) listView.getItemAtPosition(i);
            // The choice is kept as the hashCode of the selected value's text. Picking Skip stores
            // the hash of Do not send, which loadContacts matches on the next load to preselect
            // Skip again.
            int hash = ((LabeledValue) contact.adapter.getItem(contact.adapter.getSelected())).value.hashCode();
            if (contact.hash != hash) {
                saveSharing(this, contact.id, hash);
            }
        }
    }

    boolean startSendTask() {
        // SendMessagesTask runs asynchronously; the result is always true and says nothing about
        // delivery.
        new SendMessagesTask(this).execute((Void) null);
        return true;
    }

    // Both buttons of the login dialog end here: OK with a checked login, skip with an empty
    // password, which makes the send task send the SMS only.
    void updateLoginState() {
        startSendTask();
    }

    // The sent contacts are stored by now; the share statistics are counted from them anew.
    static void saveSentState(ActivityContactPicker picker) {
        // The thread gets the application context rather than the activity.
        new ContactLoadThread(picker.getApplicationContext()).start();
    }

    // Closes the mail session that the sends left open.
    static void finishSending(ActivityContactPicker picker) {
        picker.logout();
    }

    /**
     * Sends QUIT and closes the connection, ignoring failures. mailer is cleared in every case, so
     * the next sendEmail logs in again.
     */
    void logout() {
        if (mailer != null) {
            try {
                mailer.logout();
                mailer.disconnect();
            } catch (Exception e) {
            }
        }
        mailer = null;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        int itemId = item.getItemId();
        // Home behaves as back, and false is returned for every item, the home item included.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The partner branch of onClick later replaces this layout with the contact list layout.
        setContentView(R.layout.contact_picker_message);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        PartnerProgressDialog dialog = new PartnerProgressDialog(this, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                finish();
                break;

            case R.id.buttonPartner:
                // Swaps in the list layout and wires its three buttons to this same listener,
                // which dispatches on view id.
                setContentView(R.layout.contacts_list);

                Button send = (Button) findViewById(R.id.send_Button);
                Button save = (Button) findViewById(R.id.later_Button);
                Button select = (Button) findViewById(R.id.select_Button);

                ListAdapter adapter = new ContactPickerAdapter(this, this, contacts);
                setListAdapter(adapter);
                listView = getListView();

                save.setOnClickListener(this);
                select.setOnClickListener(this);
                send.setOnClickListener(this);
                break;

            case R.id.select_Button: {
                Button selectButton = (Button) v;
                // The dialog takes the button's own text as its title, and SelectAllTask receives
                // both the dialog and the button.
                ProgressDialog pd = ProgressDialog.show(this, selectButton.getText(), "Please Wait");
                SelectAllTask doSelect = new SelectAllTask(this, selectButton, pd);
                doSelect.execute((Void) null);
                break;
            }

            case R.id.later_Button:
                ProgressDialog pd = ProgressDialog.show(this, "Saving", "Please Wait");
                // ContactPickerTask does the saving in the background while the Saving dialog is
                // shown.
                ContactPickerTask task = new ContactPickerTask(this, pd);
                task.execute((Void) null);
                break;

            case R.id.send_Button:
                try {
                    // Stored values are decrypted only when non-empty. Any failure while reading
                    // or decrypting clears both, so the dialog opens with empty fields.
                    userName = smartlist.getUserEmailLogin(this);
                    if (userName.length() > 0) {
                        userName = CipherUtil.decrypt(key, userName);
                    }
                    password = smartlist.getUserEmailPassword();
                    if (password.length() > 0) {
                        password = CipherUtil.decrypt(key, password);
                    }
                } catch (Exception e) {
                    userName = "";
                    password = "";
                }

                final Dialog loginDialog = new Dialog(this);
                loginDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                loginDialog.setContentView(R.layout.dialog_prompt_name_password);
                loginDialog.setTitle("Login needed");
                loginDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_login);

                final EditText userNameEdit = (EditText) loginDialog.findViewById(R.id.userName);
                final EditText passwordEdit = (EditText) loginDialog.findViewById(R.id.userPassword);
                userNameEdit.setText(userName);
                passwordEdit.setText(password);

                Button okButton = (Button) loginDialog.findViewById(R.id.buttonSend);
                // OK goes to LoginClickListener with both fields and the dialog, and skip goes to
                // LogoutClickListener.
                okButton.setOnClickListener(new LoginClickListener(this, userNameEdit, passwordEdit, loginDialog));

                Button cancelButton = (Button) loginDialog.findViewById(R.id.buttonSkip);
                cancelButton.setOnClickListener(new LogoutClickListener(this, loginDialog));
                loginDialog.show();
                break;
        }
    }

}
