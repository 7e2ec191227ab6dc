/*
 * Receives content shared from other apps and turns it into chat messages for the forward screen.
 * onCreate reads the intent's ClipData and, once permissions are granted, calls handleIntent,
 * which branches on ACTION_SEND_MULTIPLE versus ACTION_SEND and on the MIME type. When a stream
 * has no local path, copyInputStreamToOutputStream copies it into the app's files directory and
 * leaves the path in the shared filePath field. Single messages travel through the newZangiMessage
 * field and share. Lists are parked in ForwardMessageFragment's pending messages before
 * ForwardMessageActivity starts.
 */
package com.zalrebex.zangi.screens;

import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.managers.AuthManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppModeNotifierActivity {
    public static final String TAG = ShareActivity.class.getName();
    /**
     * Set in onCreate only on API levels above 15; share uses it to decide whether a text message
     * without a stream is forwarded.
     */
    ClipData clipData;
    /**
     * filePath is also the output of copyInputStreamToOutputStream, so callers read it right after
     * that call; fileType keeps the resolver MIME type of the single shared stream, or an empty
     * string when unknown.
     */
    private String fileType = null, filePath;
    /**
     * Single message built by the ACTION_SEND branches; sendFileMessageAfterShare forwards this
     * field rather than share's argument.
     */
    private ZangiMessage newZangiMessage;

    /**
     * Case-sensitive suffix check on the URI string, used as a last-resort image test: 'a/b.jpg'
     * matches, while 'a/b.JPG' and 'a/b.webp' do not.
     */
    public static boolean containsEndsWidthUri(String ext) {
        return ext.endsWith(".jpg") || ext.endsWith(".png") || ext.endsWith(".jpeg") || ext.endsWith(".bmp") || ext.endsWith(".gif");
    }

    /**
     * Copies the content behind fileUri into the app's files directory, naming the copy after the
     * URI's last path segment, so two sources with the same last segment overwrite one another.
     * The result is the filePath field, which is assigned before either stream is opened. Any
     * exception is printed and swallowed, so callers receive that path even when the copy failed.
     */
    private void copyInputStreamToOutputStream(Uri fileUri) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            String lastSegment = fileUri.getLastPathSegment();
            // new File(...).getName() keeps only the final name component when the segment itself
            // contains separators.
            String fileName = lastSegment != null ? new File(lastSegment).getName() : null;
            filePath = NotificationHelper.getInstance().getContext().getFilesDir().getPath() + File.separator + fileName;
            inputStream = (FileInputStream) getContentResolver().openInputStream(fileUri);
            outputStream = new FileOutputStream(filePath);
            byte buffer[] = new byte[1024];
            int length = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; only the bytes
            // actually read are written.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing both streams in finally runs on success and failure alike; the output is
            // flushed before it is closed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

            } catch (IOException fe) {
                fe.printStackTrace();
            }
        }
    }

    /**
     * Reads the launching intent and builds messages from it; nothing happens for a null intent or
     * one without an action, and actions other than send and send-multiple are ignored.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            String type = intent.getType();
            if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<ZangiMessage> messageList = new ArrayList<>();
                try {
                    // Each extra is accepted as a Uri or rebuilt from its string form; an empty or
                    // missing list still reaches sendFileMessagesListAfterShare with no messages.
                    ArrayList<Parcelable> all = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (all != null && !all.isEmpty()) {
                        for (int i = 0; i < all.size(); i++) {
                            Parcelable p = all.get(i);
                            Uri fileUri = null;
                            if (p instanceof Uri) {
                                fileUri = (Uri) p;
                            } else {
                                fileUri = Uri.parse(p.toString());
                            }
                            String picturePath = MediaUtils.getPath(fileUri);
                            ZangiMessage message;
                            message = new ZangiMessage();

                            String fileUriType = getContentResolver().getType(fileUri);
                            // A null resolver type becomes empty so the contains checks below can
                            // run without a null test.
                            if (fileUriType == null) {
                                fileUriType = "";
                            }
                            // Image wins when any of four hints match: the intent type, the word
                            // image in the URI, the resolver type or an image extension. It is
                            // tested before video, so a URI that hints at both is sent as an
                            // image.
                            if ((type != null && type.startsWith("image/")) || fileUri.toString().contains("image") || (fileUriType.contains("image"))  || containsEndsWidthUri(fileUri.toString())) {
                                message.setMsgTypeByInt(1);
                                // A null path from MediaUtils means the stream has no local file,
                                // so it is copied and the copy's path is used instead.
                                if (picturePath == null) {
                                    copyInputStreamToOutputStream(fileUri);
                                    picturePath = filePath;
                                }
                            } else if ((type != null && type.startsWith("video/")) || fileUri.toString().contains("video") || (fileUriType.contains("video"))) {
                                message.setMsgTypeByInt(2);
                                if (picturePath == null) {
                                    copyInputStreamToOutputStream(fileUri);
                                    picturePath = filePath;
                                }
                            } else {
                                // Anything else is sent as a generic file with its file info
                                // serialized into msgInfo; when no path resolves, the message is
                                // still added with no type set and a null file path.
                                if (picturePath != null && !TextUtils.isEmpty(picturePath)) {
                                    message.setMsgTypeByInt(6);
                                    ZangiFileInfo zangiFileInfo = MediaUtils.getFileInfo(new File(picturePath));
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    String msgInfo = null;
                                    try {
                                        msgInfo = objectMapper.writeValueAsString(zangiFileInfo);
                                    } catch (JsonProcessingException ex) {
                                        Logger.error(TAG, "cant serialize fileInfo !!!!");
                                        ex.printStackTrace();
                                        // A serialization failure returns from handleIntent at
                                        // once, so none of the batch is forwarded and the activity
                                        // is not finished.
                                        return;
                                    }
                                    message.setMsgInfo(msgInfo);
                                    message.setZangiFileInfo(zangiFileInfo);
                                }
                            }
                            message.setFilePath(picturePath);
                            messageList.add(message);
                        }
                    }
                    // Forwarding happens once, after the loop, with the whole list.
                    sendFileMessagesListAfterShare(messageList);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                    // Any failure in the batch is logged and the activity closes two seconds later
                    // on the main thread.
                    MainApplication.Companion.getMainHandler().postDelayed(() -> {
                        finish();
                    }, 2000);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
                // ACTION_SEND carries at most one stream; fileUri stays null for plain-text
                // shares, which selects the text branch below.
                Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Without a MIME type the single-item share is dropped.
                if (type != null && !TextUtils.isEmpty(type)) {
                    if (getContentResolver() != null && fileUri != null) {
                        fileType = getContentResolver().getType(fileUri);
                    }
                    if (fileType == null) {
                        fileType = "";
                    }
                    // Branches are tried in order: image, audio, video, vCard, plain text, then
                    // any other stream. Either the intent type or the resolver type can select
                    // image, audio or video.
                    if (type.startsWith("image/") || fileType.contains("image")) {
                        newZangiMessage = new ZangiMessage();
                        newZangiMessage.setMsgTypeByInt(1);
                        // A type whose first ten characters are exactly image/gif/, such as
                        // image/gif/abc, marks the message as a gif and copies the intent's id
                        // extra into the remote path and extra. Plain image/gif has only nine
                        // characters and skips this.
                        if (type.length() >= 10) {
                            String prexType = type.substring(0, 10);
                            if (prexType.equals("image/gif/")) {
                                String id = getIntent().getStringExtra("id");
                                newZangiMessage.setExt("gif");
                                newZangiMessage.setFileRemotePath(id);
                                newZangiMessage.setExtra(id);
                            }
                        }
                        // The URI is round-tripped through its string form before path resolution;
                        // on a null result the copy sets filePath itself, which the next line then
                        // reads.
                        filePath = MediaUtils.getPath(Uri.parse(String.valueOf(fileUri)));
                        if (filePath == null) {
                            copyInputStreamToOutputStream(fileUri);
                        }
                        newZangiMessage.setFilePath(filePath);
                        share(fileUri, newZangiMessage, clipData);
                    } else if (type.startsWith("audio/") || fileType.contains("audio")) {
                        newZangiMessage = new ZangiMessage();
                        newZangiMessage.setMsgTypeByInt(4);
                        filePath = MediaUtils.getPath(Uri.parse(String.valueOf(fileUri)));
                        if (filePath == null) {
                            copyInputStreamToOutputStream(fileUri);
                        }
                        newZangiMessage.setFilePath(filePath);
                        // The duration is read by preparing a MediaPlayer on the resolved file; if
                        // that fails it stays 0, and the player is released either way.
                        MediaPlayer mp = new MediaPlayer();
                        long duration = 0;
                        try {
                            mp.setDataSource(filePath);
                            mp.prepare();
                            duration = mp.getDuration();
                        } catch (Exception e) {
                            Logger.debug(TAG, e.getMessage());
                        } finally {
                            mp.release();
                        }
                        long s = duration;
                        // The millisecond duration, converted by ScreenUtils.msToSeconds, is
                        // stored as the message text.
                        String recstr = String.valueOf(ScreenUtils.msToSeconds(s));
                        newZangiMessage.setMsg(recstr);
                        share(fileUri, newZangiMessage, clipData);
                    } else if (type.startsWith("video/") || fileType.contains("video")) {
                        newZangiMessage = new ZangiMessage();
                        newZangiMessage.setMsgTypeByInt(2);
                        filePath = MediaUtils.getPath(Uri.parse(String.valueOf(fileUri)));
                        // A resolved path that does not exist on disk is replaced by the URI's own
                        // path when that file exists, which covers file-scheme URIs; otherwise the
                        // missing path is kept.
                        if (!TextUtils.isEmpty(filePath)) {
                            if (!new File(filePath).exists()) {
                                File vFile = new File(fileUri.getPath());
                                if (vFile.exists()) {
                                    filePath = fileUri.getPath();
                                }
                            }
                        }
                        // Only a null path triggers the copy; an empty string from MediaUtils is
                        // kept as is.
                        if (filePath == null) {
                                copyInputStreamToOutputStream(fileUri);
                        }

                        newZangiMessage.setFilePath(filePath);
                        share(fileUri, newZangiMessage, clipData);
                    } else if (type.startsWith("text/x-vcard")) {
                        // Parses the shared vCard text line by line into contact messages, which
                        // are collected in messageList and forwarded together.
                        ArrayList<ZangiMessage> messageList = new ArrayList<>();
                        InputStream inputStream = null;
                        BufferedReader in = null;
                        try {
                            Bundle bundle = intent.getExtras();

                            // The stream is read from the extras bundle; with no stream the empty
                            // list is still forwarded.
                            Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                            if (uri != null) {
                                inputStream = getContentResolver().openInputStream(uri);
                                in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                String str;
                                VCardInfo vCardInfo = null;
                                while ((str = in.readLine()) != null) {
                                    String[] components = str.split(":");
                                    // Only lines with exactly one colon are used, so folded lines
                                    // and values containing a colon, such as a URL, are skipped.
                                    if (components.length != 2) {
                                        continue;
                                    }
                                    // BEGIN:VCARD opens a fresh record and END:VCARD clears it, so
                                    // property lines outside a card are ignored.
                                    if (components[0].equals("BEGIN") && components[1].equals("VCARD")) {
                                        vCardInfo = new VCardInfo();
                                    } else if (components[0].equals("END") && components[1].equals("VCARD")) {
                                        vCardInfo = null;
                                    }

                                    if (null == vCardInfo) {
                                        continue;
                                    }
                                    // Because && binds tighter than ||, any FN line sets the name,
                                    // while an ORG line does so only when no name is set yet.
                                    if (components[0].startsWith("FN") || components[0].startsWith("ORG") && TextUtils.isEmpty(vCardInfo.name)) {
                                        String nameType = null;
                                        String charset = null;
                                        // Parameters such as
                                        // FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE are split on
                                        // ';' and '=' to pick up the charset and encoding.
                                        String[] types = components[0].split(";");
                                        for (String t : types) {
                                            String[] couple = t.split("=");
                                            if (couple.length == 2) {
                                                if (couple[0].equals("CHARSET")) {
                                                    charset = couple[1];
                                                } else if (couple[0].equals("ENCODING")) {
                                                    nameType = couple[1];
                                                }
                                            }
                                        }
                                        vCardInfo.name = components[1];
                                        if (null != nameType && nameType.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                                            // quoted-printable soft line breaks continue the value on the next line
                                            while (vCardInfo.name.endsWith("=")) {
                                                vCardInfo.name = vCardInfo.name.substring(0, vCardInfo.name.length() - 1);
                                                String s = in.readLine();
                                                if (null == s) {
                                                    break;
                                                }
                                                vCardInfo.name += s;

                                            }
                                            // ScreenUtils.decodeQuotedPrintable decodes the joined
                                            // value, which is rebuilt with the declared charset
                                            // or, when none is given, the platform default; an
                                            // empty or null result leaves the encoded text in
                                            // place.
                                            byte[] data = ScreenUtils.decodeQuotedPrintable(vCardInfo.name.getBytes());
                                            if (null != data && data.length != 0) {
                                                vCardInfo.name = charset != null ? new String(data, charset) : new String(data);
                                            }
                                        }

                                    } else if (components[0].startsWith("TEL")) {
                                        // ScreenUtils.cleanPhoneNumber cleans each number, and it
                                        // is kept only when something remains.
                                        String phoneNumber = ScreenUtils.cleanPhoneNumber(components[1], true);
                                        if (phoneNumber.length() > 0) {
                                            vCardInfo.phoneNumbers.add(phoneNumber);
                                        }
                                    } else if (components[0].startsWith("EMAIL")) {
                                        vCardInfo.emails.add(components[1]);
                                    }

                                    // This check runs after every property line, so a card
                                    // produces a message as soon as it has both a name and a phone
                                    // number. Later lines of the same card hit the duplicate test,
                                    // because the message text equals the name.
                                    if (vCardInfo.name != null && vCardInfo.phoneNumbers != null && vCardInfo.phoneNumbers.size() > 0) {
                                        boolean canAdd = true;
                                        // Duplicates are detected by display name across the whole
                                        // share, so a second card with the same name is dropped
                                        // even if its numbers differ.
                                        if (messageList.size() > 0) {
                                            for (int i = 0; i < messageList.size(); i++) {
                                                ZangiMessage msg = messageList.get(i);
                                                if (msg.getMsg().equals(vCardInfo.name)) {
                                                    canAdd = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (canAdd) {
                                            ZangiMessage message;
                                            message = new ZangiMessage();
                                            // A contact message carries the name as text and a
                                            // JSON list of ContactMessageInfo. That list is built
                                            // from the numbers of the contact found by the card's
                                            // first phone number.
                                            message.setMsgTypeByInt(25);
                                            message.setMsg(vCardInfo.name);
                                            ArrayList<ContactMessageInfo> contactInfoList = new ArrayList<ContactMessageInfo>();
                                            List<ZangiNumber> numberList = NotificationHelper.getInstance().getContactService().findContact(vCardInfo.phoneNumbers.get(0)).getNumbers();
                                            if (numberList != null && numberList.size() > 0) {
                                                for (int i = 0; i < numberList.size(); i++) {
                                                    ZangiNumber number = numberList.get(i);
                                                    ContactMessageInfo contactMessageInfo = new ContactMessageInfo();
                                                    contactMessageInfo.setFullNumber(number.getFullNumber());
                                                    contactMessageInfo.setNumber(number.getNumber());
                                                    contactMessageInfo.setType(number.getLabel());
                                                    contactMessageInfo.setEmail(number.getEmail());
                                                    contactMessageInfo.setZangi(number.isZangi());
                                                    contactInfoList.add(contactMessageInfo);
                                                }
                                            }
                                            // A JsonProcessingException here is an IOException, so
                                            // the outer handler catches it, logs it and closes the
                                            // activity after two seconds.
                                            String msgInfo = new ObjectMapper().writeValueAsString(contactInfoList);
                                            message.setMsgInfo(msgInfo);
                                            messageList.add(message);
                                        }
                                    } else if (vCardInfo.name != null && vCardInfo.emails != null && vCardInfo.emails.size() > 0) {
                                        boolean canAdd = true;
                                        if (messageList.size() > 0) {
                                            for (int i = 0; i < messageList.size(); i++) {
                                                ZangiMessage msg = messageList.get(i);
                                                if (msg.getMsg().equals(vCardInfo.name)) {
                                                    canAdd = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (canAdd) {
                                            ZangiMessage message;
                                            message = new ZangiMessage();
                                            message.setMsgTypeByInt(25);
                                            message.setMsg(vCardInfo.name);
                                            ArrayList<ContactMessageInfo> contactInfoList = new ArrayList<ContactMessageInfo>();
                                            List<ZangiNumber> numberList = NotificationHelper.getInstance().getContactService().findContact(vCardInfo.emails.get(0)).getNumbers();
                                            if (numberList != null && numberList.size() > 0) {
                                                for (int i = 0; i < numberList.size(); i++) {
                                                    ZangiNumber number = numberList.get(i);
                                                    ContactMessageInfo contactMessageInfo = new ContactMessageInfo();
                                                    contactMessageInfo.setFullNumber(number.getFullNumber());
                                                    contactMessageInfo.setNumber(number.getNumber());
                                                    contactMessageInfo.setType(number.getLabel());
                                                    contactMessageInfo.setEmail(number.getEmail());
                                                    contactMessageInfo.setZangi(number.isZangi());
                                                    contactInfoList.add(contactMessageInfo);
                                                }
                                            }
                                            String msgInfo = new ObjectMapper().writeValueAsString(contactInfoList);
                                            message.setMsgInfo(msgInfo);
                                            messageList.add(message);
                                        }
                                    }
                                }
                                // Streams are closed before forwarding; a close failure logs and
                                // schedules finish, but the code still goes on to forward the
                                // list.
                                try {
                                    in.close();
                                    inputStream.close();
                                } catch (Exception e) {
                                    Logger.error(TAG, "cant serialize contactInfo !!!!");
                                    e.printStackTrace();
                                    MainApplication.Companion.getMainHandler().postDelayed(() -> {
                                        finish();
                                    }, 2000);
                                }
                            }

                            sendFileMessagesListAfterShare(messageList);
                        } catch (Exception e) {
                            Logger.error(TAG, "cant serialize contactInfo !!!!");
                            e.printStackTrace();
                            try {
                                if (in != null) {
                                    in.close();
                                }
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (IOException ce) {
                                ce.printStackTrace();
                            }
                            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                                finish();
                            }, 2000);
                        }
                    } else if ((fileUri == null) && (type.startsWith("text/plain"))) {
                        String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // With no EXTRA_TEXT the message gets type 6 and no content.
                        if (msg == null) {
                            newZangiMessage = new ZangiMessage();
                            newZangiMessage.setMsgTypeByInt(6);
                        } else if (msg.contains("Mobile:")) {
                            String[] msgs = msg.split("\n");
                            String name = null;
                            String number = null;
                            for (String str : msgs) {
                                if (str.contains("Name:")) {
                                    name = str.replace("Name:", "");
                                } else if (str.contains("Mobile:")) {
                                    number = str.replace("Mobile:", "");
                                }
                            }
                            newZangiMessage = new ZangiMessage();
                            newZangiMessage.setMsgTypeByInt(25);
                            if (name != null) {
                                newZangiMessage.setMsg(name);
                            } else {
                                newZangiMessage.setMsg("");
                            }
                            // The number is normalized with PhoneUtils.getCountryCode and looked
                            // up to set the isZangi flag, which is false when no contact matches;
                            // the raw number is kept alongside it in ContactMessageInfo.
                            String validPhoneStr = PhoneUtils.normalizeNumber(number, PhoneUtils.getCountryCode(), false);
                            ZangiContact mainContact = ZangiEngine.getInstance().getContactService().getContactByNumber(validPhoneStr);
                            Boolean isZangi = mainContact != null ? mainContact.isZangi() : false;
                            ContactMessageInfo contactMessageInfo = new ContactMessageInfo(validPhoneStr, number, "", "mobile", isZangi);
                            ObjectMapper objectMapper = new ObjectMapper();
                            String msgInfo = null;
                            ArrayList<ContactMessageInfo> contactInfoList = new ArrayList<ContactMessageInfo>();
                            contactInfoList.add(contactMessageInfo);
                            try {
                                msgInfo = objectMapper.writeValueAsString(contactInfoList);
                                newZangiMessage.setMsgInfo(msgInfo);
                            } catch (JsonProcessingException ex) {
                                // If the contact info cannot be serialized, the share falls back
                                // to a type 0 message holding the raw text.
                                newZangiMessage = new ZangiMessage();
                                newZangiMessage.setMsgTypeByInt(0);
                                newZangiMessage.setMsg(msg);
                            }
                        } else {
                            newZangiMessage = new ZangiMessage();
                            newZangiMessage.setMsgTypeByInt(0);
                            newZangiMessage.setMsg(msg);
                        }
                        // fileUri is null on this branch, so share forwards the message only when
                        // the intent carried ClipData.
                        share(fileUri, newZangiMessage, clipData);
                    } else if (fileUri != null) {
                        // Any other MIME type with a stream is sent as a generic file; a path that
                        // cannot be resolved ends the share silently, without finishing the
                        // activity.
                        newZangiMessage = new ZangiMessage();
                        newZangiMessage.setMsgTypeByInt(6);
                        String picturePath = MediaUtils.getPath(fileUri);
                        if (picturePath == null || TextUtils.isEmpty(picturePath)) {
                            return;
                        }
                        ZangiFileInfo zangiFileInfo = MediaUtils.getFileInfo(new File(picturePath));
                        newZangiMessage.setFilePath(picturePath);
                        ObjectMapper objectMapper = new ObjectMapper();
                        String msgInfo = null;
                        try {
                            msgInfo = objectMapper.writeValueAsString(zangiFileInfo);
                        } catch (JsonProcessingException ex) {
                            Logger.error(TAG, "cant serialize fileInfo !!!!");
                            ex.printStackTrace();
                            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                                finish();
                            }, 2000);
                            return;
                        }
                        newZangiMessage.setMsgInfo(msgInfo);
                        newZangiMessage.setZangiFileInfo(zangiFileInfo);
                        share(fileUri, newZangiMessage, clipData);
                    }
                }
            }
        }
    }

    /**
     * When logged in, forwards the single newZangiMessage to ForwardMessageActivity as an intent
     * extra; otherwise opens MainActivity in a new task and does not pass the shared content on.
     */
    private void sendFileMessageAfterShare() {
        // All three forward methods set ChatNavigator's from-share flag before starting either
        // activity.
        ChatNavigator.Navigator.setFromShare(true);
        if (AuthManager.INSTANCE.isLoggedIn()) {
            ArrayList<ZangiMessage> messages = new ArrayList<>();
            messages.add(newZangiMessage);
            Intent intent = new Intent(this, ForwardMessageActivity.class);
            intent.putExtra(AppConstants.forwardMessageObjectAction, newZangiMessage);
            intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title_send_file);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Hands a list to the forward screen through ForwardMessageFragment's static pending messages,
     * which must be set before startActivity. Unlike the other two senders, it does not check
     * login and it uses the forward_title string.
     */
    private void sendFileMessagesListAfterShare(ArrayList<ZangiMessage> list) {
        ChatNavigator.Navigator.setFromShare(true);
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title);
        ForwardMessageFragment.Companion.setPendingMessages(list);
        startActivity(intent);
    }

    /**
     * Works like the list sender but is gated on login like sendFileMessageAfterShare and uses the
     * send-file title; logged-out users are sent to MainActivity and the list is not stored.
     */
    private void sendTextMessageAfterShare(ArrayList<ZangiMessage> list) {
        ChatNavigator.Navigator.setFromShare(true);
        if (AuthManager.INSTANCE.isLoggedIn()) {
            Intent intent = new Intent(this, ForwardMessageActivity.class);
            intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title_send_file);
            ForwardMessageFragment.Companion.setPendingMessages(list);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * A stream URI selects the single-message path, which reads the newZangiMessage field. Without
     * a stream, non-null ClipData wraps newMessage in a one-item list. With neither, nothing is
     * forwarded.
     */
    private void share(Uri fileUri, ZangiMessage newMessage, ClipData clip) {
        if (fileUri != null) {
            sendFileMessageAfterShare();
        } else if (clip != null) {
            ArrayList<ZangiMessage> messageList = new ArrayList<>();
            messageList.add(newMessage);
            sendTextMessageAfterShare(messageList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getClipData exists only from API 16, the level after ICE_CREAM_SANDWICH_MR1, so on older
        // devices clipData stays null and plain-text shares are not forwarded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            clipData = getIntent().getClipData();
        }
        // When checkPermissions returns true the intent is handled at once; otherwise the callback
        // for request code 1007 handles it after acceptance or finishes the activity on refusal.
        if (PermissionUtils.checkPermissions(this, 1007, true, (list, isAccepted) -> {
            if (isAccepted) {
                handleIntent();
            } else {
                finish();
            }
        })) {
            handleIntent();
        }

    }

    /**
     * Holds one card between BEGIN:VCARD and END:VCARD; the lists start empty so TEL and EMAIL
     * lines can add to them without null checks.
     */
    private class VCardInfo {
        String name;
        ArrayList<String> phoneNumbers = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();
    }
}
