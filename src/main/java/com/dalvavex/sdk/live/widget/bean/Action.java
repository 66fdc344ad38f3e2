/*
 * Holds a type and a difficulty and crosses a Parcel as their two ordinals, type first;
 * createFromParcel reads them back in that same order.
 */
package com.dalvavex.sdk.live.widget.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;

/**
 * One requested action of a liveness check, handed to LiveActivity in its intent.
 */
public class Action implements Parcelable {
  private final ActionType type;
  private final ActionDifficult difficult;

  public Action(ActionType type, ActionDifficult difficult) {
    this.type = type;
    this.difficult = difficult;
  }

  public ActionType getType() {
    return type;
  }

  public ActionDifficult getDifficult() {
    return difficult;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so 0.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type.ordinal());
    dest.writeInt(difficult.ordinal());
  }

  public static final Creator<Action> CREATOR = new Creator<Action>() {
    @Override
    public Action createFromParcel(Parcel in) {
      // Reads must follow writeToParcel's order; an ordinal outside an enum's values throws
      // ArrayIndexOutOfBoundsException.
      return new Action(ActionType.values()[in.readInt()], ActionDifficult.values()[in.readInt()]);
    }

    @Override
    public Action[] newArray(int size) {
      return new Action[size];
    }
  };
}
