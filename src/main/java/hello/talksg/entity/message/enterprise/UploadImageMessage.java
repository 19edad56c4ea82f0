package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * Media upload for personal and enterprise chats. Posted as multipart/form-data in clear text:
 * the byte[] values become file parts "image.jpg" and "thumbnail.jpg", the rest text fields. The
 * reply body is the plain URL of the stored media.
 */
public class UploadImageMessage extends TalkSGMessage {

    private byte[] image;
    private byte[] thumbnail;
    private String contactId;

    public UploadImageMessage() {
        setCommand("upload");
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        // A missing part is left out rather than posted as the text "null".
        if (image != null)
            list.add(new Pair("image", image));
        if (thumbnail != null)
            list.add(new Pair("thumbnail", thumbnail));
        if (contactId != null)
            list.add(new Pair("contact_id", contactId));
        return list;
    }
}
