/*
 * Holds an image string and an IsLogo flag from XML fields and implements Parcelable so instances
 * can be written to and rebuilt from a Parcel.
 */
package de.alvitix.codebase.model.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.alexgilleran.icesoap.annotation.XMLField;

public class SiteImageInfo implements Parcelable {

    public SiteImageInfo() {
    }

    public SiteImageInfo(Parcel parcel){
        readFromParcel(parcel);
    }

    public SiteImageInfo(String image, String isLogo) {
        this.image = image;
        this.isLogo = isLogo;
    }

    @XMLField("Image")
    private String image;

    /**
     * Both getters replace null with an empty string, but the fields themselves keep null.
     */
    public String getImage() {
        if (image == null)
            return "";
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @XMLField("IsLogo")
    private String isLogo;

    public String getIsLogo() {
        if (isLogo == null)
            return "";
        return isLogo;
    }

    public void setIsLogo(String isLogo) {
        this.isLogo = isLogo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeToParcel and readFromParcel must use the same order, image then isLogo; swapping
        // one side swaps the values after a round trip. Null strings are written and read back as
        // null.
        parcel.writeString(image);
        parcel.writeString(isLogo);
    }

    /**
     * Android looks up this static CREATOR field to rebuild objects and arrays from a Parcel.
     */
    public static final Creator<SiteImageInfo> CREATOR = new Creator<SiteImageInfo>() {
        public SiteImageInfo createFromParcel(Parcel source) {
            return new SiteImageInfo(source);
        }

        public SiteImageInfo[] newArray(int size) {
            return new SiteImageInfo[size];
        }
    };

    private void readFromParcel(Parcel parcel){
        image = parcel.readString();
        isLogo = parcel.readString();
    }
}
