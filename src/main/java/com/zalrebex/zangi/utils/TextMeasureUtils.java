/*
 * Chat helpers that copy content picked through a content URI into the app's temp directory and
 * send it as an image, video, audio or document message. The message type is chosen from the URI's
 * MIME type. The file also builds media thumbnails, works out the name shown for a conversation,
 * measures text bounds, moves a timestamp to the start of its day and builds a number record.
 * sendMediaFromUri drives the main path: it shows a progress dialog, copies the stream on an
 * executor thread through copyFileFromUri, then dispatches to one of the four send methods on the
 * main thread. The audio and document senders serialize a file-info record to JSON with Jackson
 * and pass the given message to sendFile; the image and video senders go through sendMediaMessage.
 */
package com.zalrebex.zangi.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.helper.StringUtil;

public class TextMeasureUtils
{

  /**
   * Builds a file message for the file's absolute path, addressed to the conversation's JID from
   * the current user. Nothing is caught here, so exceptions reach the caller, unlike in the audio
   * and document senders.
   */
  public static void sendVideoMessage(Conversation conversation, String filepath, ZangiMessage message)
  {
    File vidFile = new File(filepath);
    ZangiMessage fileMessage = ChatMessageService.createFileMessage(conversation.getConversationJid(), UserSettings.networkStateHolder.getUserId(), vidFile.getAbsolutePath(), "", conversation.isGroup());
    ZangiEngine.getInstance().getMessagingService().sendMediaMessage(fileMessage, null);
  }

  /**
   * The record holds the given name, the size from File.length (0 if the file is missing), the
   * extension and the absolute path. A serialization failure logs and returns without sending; any
   * other exception is printed and swallowed, so the caller gets no signal either way.
   */
  public static void sendAudioMessage(Conversation conversation, String filepath, String fileName, String fileExt, ZangiMessage message)
  {
    try {
      File f = new File(filepath);
      String json;
      ObjectMapper objectMapper = new ObjectMapper();
      ZangiFileInfo zangiFileInfo = new ZangiFileInfo();
      zangiFileInfo.setFileName(fileName);
      zangiFileInfo.setFileSize(f.length());
      zangiFileInfo.setFileType(fileExt);
      zangiFileInfo.setFilePath(f.getAbsolutePath());
      try {
        json = objectMapper.writeValueAsString(zangiFileInfo);
      } catch (JsonProcessingException e) {
        Logger.log("FILE_AUDIO ", "cant serialize fileInfo !!!!");
        e.printStackTrace();
        return;
      }
      // The JSON record travels with the message, alongside the path and the full file name taken
      // from the record.
      ZangiMessage fileMessage = ChatMessageService.createFileMessage(zangiFileInfo.getFilePath(), zangiFileInfo.getFullFileName(), conversation.getConversationJid(), UserSettings.networkStateHolder.getUserId(), conversation.isGroup(), json);
      ZangiEngine.getInstance().getMessagingService().sendFile(fileMessage, message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same steps as sendAudioMessage and differs only in its log tag.
   */
  public static void sendDocumentMessage(Conversation conversation, String filepath, String fileName, String fileExt, ZangiMessage message) {
    try {
      File f = new File(filepath);
      String json;
      ObjectMapper objectMapper = new ObjectMapper();
      ZangiFileInfo zangiFileInfo = new ZangiFileInfo();
      zangiFileInfo.setFileName(fileName);
      zangiFileInfo.setFileSize(f.length());
      zangiFileInfo.setFileType(fileExt);
      zangiFileInfo.setFilePath(f.getAbsolutePath());
      try {
        json = objectMapper.writeValueAsString(zangiFileInfo);
      } catch (JsonProcessingException e) {
        Logger.log("FILE_DOCUMENT ", "cant serialize fileInfo !!!!");
        e.printStackTrace();
        return;
      }
      ZangiMessage fileMessage = ChatMessageService.createFileMessage(zangiFileInfo.getFilePath(), zangiFileInfo.getFullFileName(), conversation.getConversationJid(), UserSettings.networkStateHolder.getUserId(), conversation.isGroup(), json);
      ZangiEngine.getInstance().getMessagingService().sendFile(fileMessage, message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendImageMessage(Conversation conversation, String filepath, ZangiMessage message) {
    try {
      File f;
      f = new File(filepath);
      // Uses createDescribedFileMessage, where the video path uses createFileMessage.
      ZangiMessage fileMessage = ChatMessageService.createDescribedFileMessage(conversation.getConversationJid(), UserSettings.networkStateHolder.getUserId(), f.getAbsolutePath(), "", conversation.isGroup());
      ZangiEngine.getInstance().getMessagingService().sendMediaMessage(fileMessage, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when the file does not exist, when decoding yields nothing, or on any exception.
   * A null isVideo also ends up here, because unboxing it throws inside the try.
   */
  public static Bitmap createThumbnail(String filePath, Boolean isVideo) {
    File file = new File(filePath);
    if (!file.exists()) {
      return null;
    }

    Bitmap thumb = null;
    try {
      if (!isVideo) {
        // Images are decoded already scaled to the thumbnail size.
        thumb = MediaUtils.decodeScaledBitmapFile(filePath, MediaUtils.getThumbSize());
      } else {
        thumb = ThumbnailUtils.createVideoThumbnail(filePath, 2);
        // A video frame is grabbed first and then scaled to the same thumbnail size as images.
        thumb = MediaUtils.createThumbnail(thumb, MediaUtils.getThumbSize(), MainApplication.Companion.getContext());
      }
      if (thumb == null) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
    return thumb;
  }

  /**
   * The anonymous task holds the caller's context until it finishes. The context must be an
   * Activity, because onPreExecute casts it to one.
   */
  @SuppressLint("StaticFieldLeak")
  public static void sendMediaFromUri(final Context context, final Conversation conversation, final Uri uri, final String fileName, final String fileExtension, final ZangiMessage message) {
    new AsyncTask<Uri, Void, Pair<Uri, String>>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        ProgressDialogHelper.show((Activity) context,null, context.getString(R.string.loading_file), true, false, null);
      }

      @Override
      protected Pair<Uri, String> doInBackground(Uri... params) {
        // The copy is named fileName + "." + fileExtension; for example, "report" and "pdf" give
        // "report.pdf" in the temp directory. An existing file with that name is overwritten.
        String path = copyFileFromUri(uri, fileName + "." + fileExtension);
        return new Pair<>(uri, path);
      }

      @Override
      protected void onPostExecute(Pair<Uri, String> result) {
        super.onPostExecute(result);
        // The dialog is dismissed before any early return, so it also closes when the copy failed.
        ProgressDialogHelper.dismiss();
        if (result == null || result.second == null || TextUtils.isEmpty(result.second)) {
          return;
        }
        // The type comes from the original URI, not the copy. For example, "video/mp4" goes to
        // sendVideoMessage and "application/pdf" falls through to sendDocumentMessage. An unknown
        // type sends nothing.
        String type = MainApplication.Companion.getContext().getContentResolver().getType(uri);
        if (type == null) {
          return;
        }
        if (type.startsWith("image")) {
          sendImageMessage(conversation, result.second, message);
        } else if (type.startsWith("video")) {
          sendVideoMessage(conversation, result.second, message);
        } else if (type.startsWith("audio")) {
          sendAudioMessage(conversation, result.second, fileName, fileExtension, message);
        } else {
          sendDocumentMessage(conversation, result.second, fileName, fileExtension, message);
        }
      }
    }.executeOnExecutor(MainApplication.Companion.getExecutor());
  }

  /**
   * Returns the local path of the copy, or null when the provider gives no stream, opening it
   * throws, or the copy fails.
   */
  private static String copyFileFromUri(Uri uri, String fileName) {
    InputStream istr = null;
    try {
      istr = MainApplication.Companion.getContext().getContentResolver().openInputStream(uri);
      // The file object is created before the null check, but nothing is written to disk until the
      // output stream opens.
      File file = new File(CoreServiceImpl.tempDir, fileName);
      if (istr == null) {
        return null;
      }
      try (OutputStream out = new FileOutputStream(file)) {
        // Copy the whole stream; available() only reports what can be read without blocking
        byte[] data = new byte[8192];
        int count;
        while ((count = istr.read(data)) != -1) {
          out.write(data, 0, count);
        }
        istr.close();
        out.close();
      } catch (IOException e) {
        Logger.log("FILE_DRIVE ", e.getMessage());
        return null;
      }
      // The returned path is the temp directory joined with the file name.
      String fileLocalPath = file.getPath();
      return fileLocalPath;
    } catch (Exception e) {
      Logger.log("FILE_DRIVE ", e.getMessage());
      return null;
    } finally {
      if (istr != null) {
        try {
          istr.close();
        } catch (Exception ex) {
          Logger.log("FILE_DRIVE ", ex.getMessage());
        }
      }
    }
  }

    /**
     * Order: a system message shows its display number. Otherwise the code finds a contact, then
     * branches on group, personal (own) or other one-to-one conversation. For a group, both the
     * display name and the filed name may be missing, and the result can then be null or empty.
     */
    public static String getConversationDisplayName(Context context, Conversation conversation) {
        if(context == null) {
            context = MainApplication.Companion.getContext();
        }
        String contactName;
        ZangiContact contact = null;
        if (conversation.isSystemMessage()) {
            contactName = conversation.getDisplayNumber();
        } else {
            if (!conversation.isGroup() && conversation.getContactNumber() != null && conversation.getContactNumber().getContacts().size() > 0) {
                // The last contact linked to the number is used
                for (ZangiContact item : conversation.getContactNumber().getContacts()) {
                    contact = item;
                }
            }

            if (contact == null) {
                // When no contact is linked to the number, the contact cache is searched by the
                // conversation JID and display email.
                contact = ZangiEngine.getInstance().getContactService().getContactCache().findContactByNumbers(conversation.getConversationJid(), conversation.getDisplayEmail());
            }

            if (conversation.isGroup()) {
                contactName = conversation.getDisplayName();
                if (contactName == null || contactName.equals("")) {
                    if (conversation.getZangiGroup().getFiledName() != null) {
                        contactName = conversation.getZangiGroup().getFiledName();
                    }
                }
            } else if (conversation.isPersonal()) {
                // For the user's own conversation, the own profile's name gets the bracket_you
                // suffix only when the display name is non-empty and differs from the normalized
                // profile name; otherwise the plain you string is used.
                Profile profile = ZangiEngine.getInstance().getProfileService().getMyProfile();
                if (profile != null) {
                    String dn = ProfileServiceImpl.getDisplayNameOrDefault(profile, profile.getKey());
                    if (conversation.getDisplayName() != null && (!conversation.getDisplayName().equals("") && !conversation.getDisplayName().equals(PhoneUtils.normalizeNumber(dn)))) {
                        contactName = dn.concat(" " + context.getString(R.string.bracket_you));
                    } else {
                        contactName = context.getString(R.string.you);
                    }

                } else if (contact != null) {
                    // Without a profile, the suffix is added when either name is empty or they
                    // differ, so only an exact match of the display name and the normalized
                    // contact name gives the plain you string.
                    contactName = contact.getName();
                    if (TextUtils.isEmpty(conversation.getDisplayName()) || TextUtils.isEmpty(PhoneUtils.normalizeNumber(contactName)) || !conversation.getDisplayName().equals(PhoneUtils.normalizeNumber(contactName))) {
                        contactName = contactName.concat(" " + context.getString(R.string.bracket_you));
                    } else {
                        contactName = context.getString(R.string.you);
                    }
                } else {
                    contactName = context.getString(R.string.you);
                }
            } else {
                // A linked or cached contact's name wins over any profile.
                if (contact != null) {
                    contactName = contact.getName();
                } else {
                    Profile profile = ZangiEngine.getInstance().getProfileService().getProfile(conversation.getConversationJid());
                    if (profile != null) {
                        if (TextUtils.isEmpty(profile.getDisplayName())) {
                            // Without a display name, the profile key is prefixed with "+"; for
                            // example, key "123" gives "+123".
                            contactName = "+" + profile.getKey();
                        } else {
                            contactName = profile.getDisplayName();
                        }
                        if (conversation.getDisplayEmail() != null && !TextUtils.isEmpty(conversation.getDisplayEmail())) {
                            // A digits-only fallback name like "+123" is replaced by the
                            // conversation's email when one is present and the profile has no
                            // display name.
                            if (StringUtil.isNumeric(contactName.replace("+", "")) && TextUtils.isEmpty(profile.getDisplayName())) {
                                contactName = conversation.getDisplayEmail();
                            }
                        }
                    } else {
                        // With no profile, the number or, when present, the email is passed as the
                        // default, together with the null profile.
                        if (TextUtils.isEmpty(conversation.getDisplayEmail())) {
                            contactName = ProfileServiceImpl.getDisplayNameOrDefault(profile, conversation.getDisplayNumber());
                        } else {
                            contactName = ProfileServiceImpl.getDisplayNameOrDefault(profile, conversation.getDisplayEmail());
                        }
                    }
                }
            }
        }

        return contactName;
    }

    /**
     * getTextBounds returns the tight box around the drawn glyphs, so this width can be smaller
     * than the text's advance width.
     */
    public static int measureTextWidth(String text, TextPaint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        return width;

    }

    /**
     * The height is taken from the glyph box, so it depends on the characters present, not on the
     * font's full line height.
     */
    public static int measureTextHeight(String text, TextPaint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * Clears the hour, minute, second and millisecond in the device's default time zone and
     * returns the result boxed.
     */
    public static Long getStartOfDay(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // For example, a time of 14:35:12.250 becomes 00:00:00.000 on the same calendar date.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Long daytime = calendar.getTimeInMillis();
        return daytime;
    }

    public static ZangiNumber createZangiNumber(String number, String email) {
        ZangiNumber contactNumber = new ZangiNumber();
        // The same string is stored unchanged as both the number and the full number.
        contactNumber.setNumber(number);
        contactNumber.setFullNumber(number);
        contactNumber.setEmail(email);
        return contactNumber;
    }
}
