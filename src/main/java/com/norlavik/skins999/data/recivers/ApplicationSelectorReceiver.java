package com.norlavik.skins999.data.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Called through the IntentSender of the skin pack chooser once an app is picked (extra
 * "skin_id"). The flag tells the open preview to raise its download count.
 */
public class ApplicationSelectorReceiver extends BroadcastReceiver {

    private final static MutableLiveData<Boolean> sDownloadCount = new MutableLiveData<>();

    public static LiveData<Boolean> updateDownloadCount() {
        return sDownloadCount;
    }

    /**
     * Posted, so an observer that clears the flag while it is being delivered does not keep the
     * other observers from seeing it.
     */
    public static void resetDownloadCount() {
        sDownloadCount.postValue(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sDownloadCount.setValue(true);
    }
}
