/*
 * Holds game settings and scores in static fields and persists them in the RecordStore named
 * GALAXYODYSSEY. initStore must run first: it allocates the high-score arrays and adds any missing
 * records with defaults, while every load and save opens the store without creating it. A load
 * reads a record's fields in the order its save writes them. Failures are printed and swallowed,
 * and the static fields keep their previous values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Static game settings and scores kept in one RecordStore as four records: 1 profile (the last
 * host), 2 options, 3 highest level reached, 4 high scores. Record ids are given in the order
 * records are added, so every load and save depends on that order.
 */
public final class SaveData {
  // Default Constructor
  private SaveData() {
  }

  // Variables
  public static boolean musicEnabled, vibrationEnabled, hintsEnabled, autoFireEnabled, hasLastHost;
  public static int highestLevel;
  public static String lastHostUrl;
  /**
   * Entry i of the names pairs with entry i of highScores.
   */
  public static String[] highScoreNames;
  public static int[] highScores;

  // Class Methods
  public static final void initStore() {
    // Seven slots, matching the seven default entries written to record 4; loadHighScores fills
    // these arrays and does not create them.
    highScoreNames = new String[7];
    highScores = new int[7];
    try {
// create the store, or open it if it exists
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", true);
// if the store is empty, we need to set it up first
      if (saveStore.getNumRecords() == 0) {
        lastHostUrl = "";
        hasLastHost = false;
        // record 1 contains the profile data
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(outputStream);
        dataOutput.writeBoolean(hasLastHost);
        dataOutput.writeUTF(lastHostUrl);
        byte buffer[] = outputStream.toByteArray();
        // addRecord on an empty store gives this record id 1.
        saveStore.addRecord(buffer, 0, buffer.length);
        dataOutput.close();
        outputStream.close();
      }
      // The count checks run in sequence and each adds only the next missing record, so, for
      // example, a store left with two records gains just records 3 and 4.
      if (saveStore.getNumRecords() == 1) {
        // record 2 contains the option data
        autoFireEnabled = true;
        musicEnabled = true;
        vibrationEnabled = false;
        hintsEnabled = true;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dout = new DataOutputStream(bos);
        // The order music, vibration, hints, auto-fire must match loadOptions and saveOptions.
        dout.writeBoolean(musicEnabled);
        dout.writeBoolean(vibrationEnabled);
        dout.writeBoolean(hintsEnabled);
        dout.writeBoolean(autoFireEnabled);
        final byte buffer[] = bos.toByteArray();
        saveStore.addRecord(buffer, 0, buffer.length);
        bos.close();
        dout.close();
      }
      if (saveStore.getNumRecords() == 2) {
        // record 3 contains the highest level reached
        highestLevel = 0;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dout = new DataOutputStream(bos);
        dout.writeInt(highestLevel);
        final byte buffer[] = bos.toByteArray();
        saveStore.addRecord(buffer, 0, buffer.length);
        bos.close();
        dout.close();
      }
      if (saveStore.getNumRecords() == 3) {
        // record 4 contains the high score data
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dout = new DataOutputStream(bos);
        for (int i = 0; i < SaveData.highScoreNames.length; i++) {
          // Seven entries of AAA and 0; each entry is a two-byte length, three name bytes and a
          // four-byte int, 63 bytes in all.
          dout.writeUTF("AAA");
          dout.writeInt(0);
        }
        final byte buffer[] = bos.toByteArray();
        saveStore.addRecord(buffer, 0, buffer.length);
        bos.close();
        dout.close();
      }
      // Each later load and save opens and closes the store itself.
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Call order does not matter here, because each record is read by its fixed id.
   */
  public static final void loadAll() {
    loadProfile();
    loadOptions();
    loadHighestLevel();
    loadHighScores();
  }

  public static final void saveAll() {
    saveProfile();
    saveOptions();
    saveHighestLevel();
    saveHighScores();
  }

  public static final void loadProfile() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      // Profile record: a boolean flag, then the host URL in modified UTF-8.
      final byte buffer[] = saveStore.getRecord(1);
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      hasLastHost = dis.readBoolean();
      lastHostUrl = dis.readUTF();
      dis.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void saveProfile() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream dout = new DataOutputStream(bos);
      dout.writeBoolean(hasLastHost);
      dout.writeUTF(lastHostUrl);
      final byte buffer[] = bos.toByteArray();
      // setRecord replaces the whole record under the same id.
      saveStore.setRecord(1, buffer, 0, buffer.length);
      dout.close();
      bos.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void loadOptions() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final byte buffer[] = saveStore.getRecord(2);
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      musicEnabled = dis.readBoolean();
      vibrationEnabled = dis.readBoolean();
      hintsEnabled = dis.readBoolean();
      autoFireEnabled = dis.readBoolean();
      dis.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void loadHighestLevel() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final byte buffer[] = saveStore.getRecord(3);
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      // Record 3 is a single four-byte big-endian int.
      highestLevel = dis.readInt();
      dis.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void saveHighestLevel() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream dout = new DataOutputStream(bos);
      dout.writeInt(highestLevel);
      final byte buffer[] = bos.toByteArray();
      // Only record 3 is rewritten; the other records stay as stored.
      saveStore.setRecord(3, buffer, 0, buffer.length);
      dout.close();
      bos.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void loadHighScores() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final byte buffer[] = saveStore.getRecord(4);
      final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      // Reads as many pairs as highScoreNames holds, so the arrays must come from initStore; a
      // read past the record's end throws and leaves the remaining entries as they were.
      for (int i = 0; i < SaveData.highScoreNames.length; i++) {
        SaveData.highScoreNames[i] = dis.readUTF();
        SaveData.highScores[i] = dis.readInt();
      }
      dis.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void saveHighScores() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream dout = new DataOutputStream(bos);
      for (int i = 0; i < SaveData.highScoreNames.length; i++) {
        // writeUTF's two-byte length limits each name to 65535 encoded bytes.
        dout.writeUTF(SaveData.highScoreNames[i]);
        dout.writeInt(SaveData.highScores[i]);
      }
      final byte buffer[] = bos.toByteArray();
      saveStore.setRecord(4, buffer, 0, buffer.length);
      dout.close();
      bos.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static final void saveOptions() {
    try {
      final RecordStore saveStore = RecordStore.openRecordStore("GALAXYODYSSEY", false);
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream dout = new DataOutputStream(bos);
      dout.writeBoolean(musicEnabled);
      dout.writeBoolean(vibrationEnabled);
      dout.writeBoolean(hintsEnabled);
      dout.writeBoolean(autoFireEnabled);
      final byte buffer[] = bos.toByteArray();
      // All four flags are rewritten together.
      saveStore.setRecord(2, buffer, 0, buffer.length);
      dout.close();
      bos.close();
      saveStore.closeRecordStore();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
}
