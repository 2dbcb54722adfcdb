/*
 * Keeps the signed-in user's six cached records in memory and mirrors each one to its own private
 * app file through Java serialization. The constructor reads every file once, getters return the
 * in-memory copy, and each setter replaces the field and then rewrites that file, so later
 * launches see the last value set. getInstance shares one instance; reset clears all six, and
 * resetAll keeps the units and also wipes the user's history rows in the SQLite database.
 */
package com.calbetro.wellet.common;

import android.content.Context;

import com.calbetro.wellet.database.ReadHistory;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.UnitEntity;
import com.calbetro.wellet.entities.UserBodyInfoEntity;
import com.calbetro.wellet.entities.UserEnvironmentEntity;
import com.calbetro.wellet.entities.UserGoalEntity;
import com.calbetro.wellet.entities.UserInfoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserManager {
  private static UserManager sInstance;
  UserBodyInfoEntity userBodyInfo;
  MeasurementInfoEntity measurementInfo;
  UserInfoEntity userInfo;
  UserGoalEntity userGoal;
  UserEnvironmentEntity userEnvironment;
  UnitEntity.UnitSet userUnit;
  private Context mContext;

  /**
   * One file per field; the names are keys for openFileOutput and openFileInput in the app's
   * private storage.
   */
  private static final String FILE_userBodyInfo = "FILE_userBodyInfo";
  private static final String FILE_measurementInfo = "FILE_measurementInfo";
  private static final String FILE_userInfo = "FILE_userInfo";
  private static final String FILE_userGoal = "FILE_userGoal";
  private static final String FILE_userEnvironment = "FILE_userEnvironment";
  private static final String FILE_userUnit = "FILE_userUnit";

  /**
   * A missing or unreadable file leaves its field null, so callers must expect null before any
   * setter has run.
   */
  public UserManager(Context mContext) {
    this.mContext = mContext;
    userBodyInfo = (UserBodyInfoEntity) loadFile(this.mContext, FILE_userBodyInfo);
    measurementInfo = (MeasurementInfoEntity) loadFile(this.mContext, FILE_measurementInfo);
    userInfo = (UserInfoEntity) loadFile(this.mContext, FILE_userInfo);
    userGoal = (UserGoalEntity) loadFile(this.mContext, FILE_userGoal);
    userEnvironment = (UserEnvironmentEntity) loadFile(mContext, FILE_userEnvironment);
    userUnit = (UnitEntity.UnitSet) loadFile(mContext, FILE_userUnit);
  }

  /**
   * Created on first call; the context passed then is kept for all file I/O, and contexts passed
   * later are ignored.
   */
  public static UserManager getInstance(Context mContext) {
    if (sInstance == null) {
      sInstance = new UserManager(mContext);
    }

    return sInstance;
  }

  /**
   * Each setter writes a serialized null, so after a restart loadFile reads null back instead of
   * the old record.
   */
  public void reset() {
    setUserBodyInfo(null);
    setMeasurementInfo(null);
    setUserEnvironment(null);
    setUserGoal(null);
    setUserInfo(null);
    setUserUnit(null);
  }

  public void resetAll() {
    // Captured before reset, which would otherwise null the units and overwrite their file.
    UnitEntity.UnitSet unit = userUnit;
    reset();
    // Only login loads the units, so a local reset keeps them.
    setUserUnit(unit);
    // Falls back to user 1 when USER_SEQ is not stored; the number is turned into a string for
    // ReadHistory.
    long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);
    ReadHistory historyDb = new ReadHistory(WelletApplication.getApplication().getSqlDb(), user_seq + "");
    historyDb.clearAllDataByUser();
  }

  public UserBodyInfoEntity getUserBodyInfo() {
    return userBodyInfo;
  }

  public void setUserBodyInfo(UserBodyInfoEntity userBodyInfo) {
    this.userBodyInfo = userBodyInfo;
    saveFile(mContext, FILE_userBodyInfo, userBodyInfo);
  }

  public MeasurementInfoEntity getMeasurementInfo() {
    return measurementInfo;
  }

  public void setMeasurementInfo(MeasurementInfoEntity measurementInfo) {
    this.measurementInfo = measurementInfo;
    saveFile(mContext, FILE_measurementInfo, measurementInfo);
  }

  public UserInfoEntity getUserInfo() {
    return userInfo;
  }

  public void setUserInfo(UserInfoEntity userInfo) {
    this.userInfo = userInfo;
    saveFile(mContext, FILE_userInfo, userInfo);
  }

  public UserGoalEntity getUserGoal() {
    return userGoal;
  }

  public void setUserGoal(UserGoalEntity userGoal) {
    this.userGoal = userGoal;
    saveFile(mContext, FILE_userGoal, userGoal);
  }

  public UserEnvironmentEntity getUserEnvironment() {
    return userEnvironment;
  }

  public void setUserEnvironment(UserEnvironmentEntity userEnvironment) {
    this.userEnvironment = userEnvironment;
    saveFile(mContext, FILE_userEnvironment, userEnvironment);
  }

  public UnitEntity.UnitSet getUserUnit() {
    return userUnit;
  }

  public void setUserUnit(UnitEntity.UnitSet userUnit) {
    this.userUnit = userUnit;
    saveFile(mContext, FILE_userUnit, userUnit);
  }

  /**
   * MODE_PRIVATE replaces any earlier contents. Any exception is swallowed after closing the
   * streams, so the field can hold the new value while the file still holds the old one.
   */
  private void saveFile(Context context, String file_name, Serializable object) {
    FileOutputStream outFile = null;
    ObjectOutputStream outObject = null;

    try {
      outFile = context.openFileOutput(file_name, Context.MODE_PRIVATE);
      outObject = new ObjectOutputStream(outFile);

      outObject.writeObject(object);

      outObject.close();
      outFile.close();
    } catch (Exception e) {
      if (outObject != null) {
        try {
          outObject.close();
        } catch (IOException ee) {
        }
      }
      if (outFile != null) {
        try {
          outFile.close();
        } catch (IOException ee) {
        }
      }
    }
  }

  /**
   * Returns the deserialized object, or null when the file is absent or reading fails; the caller
   * casts it.
   */
  private Object loadFile(Context context, String file_name) {
    Object object = null;
    FileInputStream inFile = null;
    ObjectInputStream inObject = null;

    try {
      File file = context.getFileStreamPath(file_name);
      if (file.exists()) {
        inFile = context.openFileInput(file_name);
        inObject = new ObjectInputStream(inFile);

        // The stored class must still match for deserialization; a mismatch throws inside the try
        // and yields null.
        object = inObject.readObject();

        inObject.close();
        inFile.close();
      }

    } catch (Exception e) {
      if (inObject != null) {
        try {
          inObject.close();
        } catch (IOException ee) {
        }
      }
      if (inFile != null) {
        try {
          inFile.close();
        } catch (IOException ee) {
        }
      }
    }

    return object;
  }
}
