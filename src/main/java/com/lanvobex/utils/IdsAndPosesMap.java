/*
 * Parcelable type whose CREATOR is an IndexedCreator; writeToParcel writes nothing to the parcel,
 * so instances carry no state through it.
 */
package com.lanvobex.utils;

import parcelables.IndexedCreator;

import android.os.Parcel;
import android.os.Parcelable;

public class IdsAndPosesMap implements Parcelable{
	public static final Parcelable.Creator CREATOR = new IndexedCreator(4);
	
	@Override
	public final String toString(){
		StringBuilder sb = new StringBuilder("IdsAndPosesMap");
		sb.append(Integer.toHexString(hashCode())).append("{idColumn=").append(0)
			.append(", idToPosMap.size=").append((Object)null).append(", posToId.size=");
		// the maps are absent, so this always fails with a NullPointerException
		throw null;
	}

	@Override
	public final int describeContents(){
		// Zero means the parcel form holds no file descriptors.
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel out, int flags){
	}

}
