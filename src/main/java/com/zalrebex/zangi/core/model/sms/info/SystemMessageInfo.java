/*
 * Maps the info JSON of a system or notification message through Jackson. It carries the raw type
 * string, the sender number, a label, a verified flag, an optional image reference and a bonus.
 * getEnumType turns the free-form type into one of three known kinds for callers that branch on
 * it, while getType keeps the raw text for serialization. Unknown JSON keys are skipped both here
 * and in the nested Image.
 */
package com.zalrebex.zangi.core.model.sms.info;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Locale;

/**
 * The info JSON of a system or notification message: its kind, the sender's number, label and
 * image, and the bonus an invite earned.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemMessageInfo implements Serializable {

    public enum Type {
        INVITE, INVITE_RESPONSE, COMPLIED
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image implements Serializable {
        /**
         * Image has public fields and getters but no setters; Jackson can fill public fields
         * directly when reading.
         */
        public String bucket;
        public String key;
        public String filename;

        public String getBucket() {
            return bucket;
        }

        public String getKey() {
            return key;
        }

        public String getFilename() {
            return filename;
        }
    }

    private String type;
    private String number;
    private String label;
    /**
     * Boolean rather than boolean, so a missing verified key stays null instead of becoming false.
     */
    private Boolean verified;
    private Image image;
    private String bonus;

    /**
     * The kind named by "type", or null for an unknown kind.
     */
    @JsonIgnore
    public Type getEnumType() {
        if (type == null) {
            return null;
        }
        try {
            // The match ignores case. Locale.ROOT keeps upper-casing independent of the device
            // language, so "invite" maps to INVITE even under a locale with different casing rules
            // for i.
            return Type.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }
}
