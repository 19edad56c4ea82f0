/*
 * Carries one picked or captured media item between screens as a Parcelable. The constructors fill
 * the subsets each caller has: a path alone for an image, a path with a type, or an id, path and
 * bucket name for gallery listings. The other fields are set afterwards through the setters.
 */
package hello.talksg.entity;

import android.os.Parcel;
import android.os.Parcelable;

import hello.talksg.util.MsgType;

/**
 * A picked or captured media file. data is its path or uri, type a MsgType code (1001 image, 1003
 * video, 1004 GIF), duration in milliseconds and size in bytes. In the gallery, id is the bucket
 * (album) id or the media id.
 */
public class MediaInfo implements Parcelable {

    private int id;
    private String data;
    private String bucketName;
    /**
     * Defaults to image, so the one-argument and three-argument constructors describe images.
     */
    private int type = MsgType.IMAGE;
    private int duration;
    private long size;
    private String caption;

    public MediaInfo() {
    }

    /**
     * An image at the given path.
     */
    public MediaInfo(String data) {
        this.data = data;
    }

    public MediaInfo(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public MediaInfo(int id, String data, String bucketName) {
        this.id = id;
        this.data = data;
        this.bucketName = bucketName;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field must be added
     * to both, in the same position.
     */
    private MediaInfo(Parcel in) {
        id = in.readInt();
        data = in.readString();
        bucketName = in.readString();
        type = in.readInt();
        duration = in.readInt();
        size = in.readLong();
        caption = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(data);
        out.writeString(bucketName);
        out.writeInt(type);
        out.writeInt(duration);
        out.writeLong(size);
        out.writeString(caption);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild items from a Parcel, such as intent extras or saved state.
     */
    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only the video code counts; image and GIF items both return false.
     */
    public boolean isVideo() {
        return type == MsgType.VIDEO;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return "MediaInfo{id=" + id + ", data=" + data + ", bucketName=" + bucketName + ", type=" + type
                + ", duration=" + duration + ", size=" + size + '}';
    }
}
