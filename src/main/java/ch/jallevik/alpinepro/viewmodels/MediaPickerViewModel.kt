/*
 * Holds the state of a media picker as LiveData and plain fields: audio recording and playback
 * flags, the audio name, date and start and end times, gallery album names and camera permission.
 * Albums is a Parcelable record for one gallery folder.
 */
package ch.jallevik.alpinepro.viewmodels

import android.os.Parcel
import android.os.Parcelable

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MediaPickerViewModel : ViewModel() {
  var isAudioRecordingOn: MutableLiveData<Boolean> = MutableLiveData()
  var isPlayingOn: MutableLiveData<Boolean> = MutableLiveData()
  var audioFilename: MutableLiveData<String> = MutableLiveData()
  var audioDate: MutableLiveData<String> = MutableLiveData()
  var audioStartTime: Long = 0
  var audioEndTime: Long = 0

  var galleryAlbums: MutableLiveData<ArrayList<String>> = MutableLiveData()
  var isCameraPermissionAllowed: MutableLiveData<Boolean> = MutableLiveData()

  fun toggleAudioRecording()
  {
    // A value that was never set reads as null, which counts as off, so the first toggle turns
    // recording on.
    isAudioRecordingOn.value = !(isAudioRecordingOn.value == true)
  }

  data class Albums(
    var folderNames: String,
    var imagePath: String,
    var imgCount: Int,
    var isVideo: Boolean,
  ) :
    Parcelable {
    /**
     * Fields are read in the same order writeToParcel writes them: two strings, an int, then a
     * byte. A null string becomes empty, and any nonzero byte means video.
     */
    constructor(parcel: Parcel) : this(
      parcel.readString() ?: "",
      parcel.readString() ?: "",
      parcel.readInt(),
      parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(folderNames)
      parcel.writeString(imagePath)
      parcel.writeInt(imgCount)
      parcel.writeByte(if (isVideo) 1 else 0)
    }

    override fun describeContents(): Int {
      return 0
    }

    /**
     * Android uses this creator to rebuild Albums from a Parcel; newArray returns an array filled
     * with nulls.
     */
    companion object CREATOR : Parcelable.Creator<Albums> {
      override fun createFromParcel(parcel: Parcel): Albums {
        return Albums(parcel)
      }

      override fun newArray(size: Int): Array<Albums?> {
        return arrayOfNulls(size)
      }
    }
  }
}
