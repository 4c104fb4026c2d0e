// Stand-in for the Helpshift support SDK's FAQ (com.helpshift.support.Faq): a parcelable question with its tags.
package com.helpshift.support;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

public class Faq implements Parcelable {
    public final String publishId;
    public final String title;
    public final ArrayList<String> tags;

    public Faq(String publishId, String title, ArrayList<String> tags) {
        this.publishId = publishId;
        this.title = title;
        this.tags = tags;
    }

    protected Faq(Parcel in) {
        publishId = in.readString();
        title = in.readString();
        tags = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(publishId);
        dest.writeString(title);
        dest.writeStringList(tags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Faq> CREATOR = new Creator<Faq>() {
        @Override
        public Faq createFromParcel(Parcel in) {
            return new Faq(in);
        }

        @Override
        public Faq[] newArray(int size) {
            return new Faq[size];
        }
    };
}
