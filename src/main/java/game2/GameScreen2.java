/*
 * Connects the game to the device through one full-screen canvas. The canvas queues key input,
 * forwards pointer and visibility events to the Platform, paints a bottom bar with two soft-key
 * labels, and loads strings, images, sounds and saved records. Key callbacks only record codes in
 * small static queues, and flushPending later replays them to Platform.onKey in the order pressed,
 * released, repeated. Resource ids pack an archive number in the high 16 bits and an entry index
 * in the low 16, and openArchive keeps one archive in memory at a time. loadStrings must run
 * before strings, commands, soft keys or painting are used, because it creates the string slots
 * and command table, picks the language, and sets the bar font and graphics.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import b.a.b.a.GameCanvas;
import platform.ui.graphics.Font;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;
import b.a.c.Manager;
import b.a.c.Player;
import b.a.e.RecordStore;
import org.microemu.MIDletBridge;

/**
 * All state is static, so every caller shares one canvas, one loaded archive, one current player
 * and one set of key queues; instance is created lazily by setPlatform or start.
 */
public final class GameScreen2 extends GameCanvas {
   private static int[] releasedKeys;
   private static boolean hasPressed = false;
   private static boolean hasReleased = false;
   private static boolean hasRepeated = false;
   /**
    * Codes of the keys that are down now, in press order; lastHeld is the index of the last one.
    */
   private static int[] heldKeys;
   private boolean pressSent;
   private static int lastReleased;
   private static int lastHeld;
   private static int lastPressed;
   private static int lastRepeated;
   /**
    * Holds up to five presses made since the last flushPending; hasPressed tells flushPending that
    * this list needs draining.
    */
   private static int[] pressedKeys;
   private static int[] repeatedKeys;
   private static BitmapFont textRenderer;
   private static Graphics canvasGraphics;
   private static Player currentPlayer;
   /**
    * The id, mode and loop count of the current song are kept so setPlayMode can restart it at a
    * new volume.
    */
   private static int playingId;
   private static int playMode;
   private static int playLoopCount;
   /**
    * Name of the one archive held in archiveData; openArchive reloads only when a different name
    * is asked for.
    */
   private static String loadedName;
   private static byte[] archiveData;
   private static int languageIndex;
   private static String[] langNames;
   private static String[][] languages;
   private static String[] strings;
   /**
    * Maps a language name followed by a resource id to a replacement id, where -1 means that
    * language has no data for the resource; null turns remapping off.
    */
   private static Hashtable resourceRemap;
   private static boolean loadingDisabled;
   /**
    * Tappable widths of the soft-key areas, recomputed by each paint and read by pointerPressed.
    */
   private static int leftBarWidth;
   private static LoadingScreen settingsHolder;
   private static Sprite renderer;
   private static int rightBarWidth;
   private static Platform platform;
   private static boolean started;
   private static boolean resumePending;
   /**
    * Command id shown in each slot, -1 when the slot is empty, with its label and priority beside
    * it.
    */
   private static int leftCommand;
   private static String leftText;
   private static int leftPriority;
   private static int rightCommand;
   private static String rightText;
   private static int rightPriority;
   private static Hashtable commands;
   private static Font font;
   /**
    * Height of the bottom bar; the play area is the canvas height minus this.
    */
   private static int barHeight;
   private static GameScreen2 instance;
   private static String basePath = "";
   private static final String[] MIME_TYPES = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};

   /**
    * A last index of -1 marks an empty list. Each list holds five key codes.
    */
   public GameScreen2() {
      setFullScreenMode();
      heldKeys = new int[5];
      pressedKeys = new int[5];
      releasedKeys = new int[5];
      repeatedKeys = new int[5];
      lastHeld = -1;
      lastPressed = -1;
      lastReleased = -1;
      lastRepeated = -1;
   }

   /**
    * Replaces only the first occurrence of token; text comes back unchanged when token is absent.
    */
   private static String replaceOnce(String text, String token, String replacement) {
      int index = text.indexOf(token);
      return index >= 0 ? text.substring(0, index) + replacement + text.substring(index + token.length()) : text;
   }

   /**
    * With one argument the placeholder is %U; with more, argument i fills %iU, so "%0U of %1U"
    * with {"3","5"} gives "3 of 5". Only the first occurrence of each placeholder is filled. A
    * null text or argument array is caught and text is returned as it stood.
    */
   public static String formatArgs(String text, String[] args) {
      try {
         if (args.length == 1) {
            return replaceOnce(text, "%U", args[0]);
         } else {
            for(int i = 0; i < args.length; ++i) {
               text = replaceOnce(text, "%" + i + "U", args[i]);
            }

            return text;
         }
      } catch (Exception ex) {
         return text;
      }
   }

   public static void stopPlayer() {
      if (currentPlayer != null) {
         try {
            Player player = currentPlayer;
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Each command id owns three entries: the label id under the plain id, the label text with bit 24
    * set, and the priority with bits 24 and 25 set.
    */
   public static void defineCommand(int id, int labelId, int priority) {
      // The label is read through readString once, here, so a later setLanguage leaves existing
      // labels unchanged. commands must already exist, which loadStrings ensures.
      commands.put(new Integer(id), new Integer(labelId));
      commands.put(new Integer(16777216 | id), readString(labelId));
      commands.put(new Integer(50331648 | id), new Integer(priority));
   }

   private static void closePlayer(Player player) {
      if (player != null) {
         try {
            player.close();
         } catch (Exception ex) {
         }
      }

   }

   public static void setPlatform(Platform newPlatform) {
      if (instance == null) {
         instance = new GameScreen2();
      }

      platform = newPlatform;
   }

   public static void setTextRenderer(BitmapFont newRenderer) {
      textRenderer = newRenderer;
      if (textRenderer != null) {
         int height;
         // The bar only grows: it becomes the renderer height plus 15 px above and below when that
         // is taller. loadStrings resets barHeight, so this call must come after loadStrings to
         // take effect.
         if ((height = textRenderer.getHeight() + 15 + 15) > barHeight) {
            barHeight = height;
         }
      }

   }

   public static void setTitle(String title) {
      // Key 16777216 is bit 24 with command id 0, the label entry of command 0; any slot now
      // showing command 0 takes the title at once.
      commands.put(new Integer(16777216), title);
      if (leftCommand == 0) {
         leftText = title;
      }

      if (rightCommand == 0) {
         rightText = title;
      }

   }

   public static void saveStream(String name, DataStream chunk, int mode) {
      byte[] data = null;
      if (chunk != null) {
         // A reading stream is a window into its buffer. The buffer is passed as it is only when
         // the window spans all of it; otherwise the window is copied out. A writing stream
         // supplies its collected bytes instead.
         if (chunk.reading) {
            if (chunk.offset == 0 && chunk.length == chunk.buffer.length) {
               data = chunk.buffer;
            } else {
               data = new byte[chunk.length];
               System.arraycopy(chunk.buffer, chunk.offset, data, 0, chunk.length);
            }
         } else {
            data = chunk.output.toByteArray();
         }
      }

      // A null chunk leaves data null, so the store is only deleted.
      saveRecord(name, data, mode);
   }

   /**
    * The old store is deleted first, so the new record becomes its only record, and null data
    * writes nothing back. Errors are ignored. After disableLoading, this only sets the busy flag.
    */
   public static void saveRecord(String name, byte[] data) {
      Platform.busy = true;
      if (!loadingDisabled) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ex) {
         }

         if (data != null) {
            try {
               RecordStore store = RecordStore.openRecordStore(name, true);
               store.addRecord(data, data.length);
               store.closeRecordStore();
            } catch (Exception ex) {
            }
         }
      }

   }

   /**
    * Same as the two-argument form, except that mode 1 still writes after disableLoading.
    */
   public static void saveRecord(String name, byte[] data, int mode) {
      Platform.busy = true;
      if (!loadingDisabled || mode == 1) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ex) {
         }

         if (data != null) {
            try {
               RecordStore store = RecordStore.openRecordStore(name, true);
               store.addRecord(data, data.length);
               store.closeRecordStore();
            } catch (Exception ex) {
            }
         }
      }

   }

   private static Player createPlayer(int id, int loopCount, int mode) {
      Player player = null;

      try {
         // createPlayerFor returns null on failure; the NullPointerException this causes on the
         // next line is swallowed like any other error, so the caller may get null.
         player = createPlayerFor(id);
         player.setLoopCount(loopCount);
         b.a.c.a.VolumeControl control = (b.a.c.a.VolumeControl)player.getControl();
         if (control != null) {
            // Volume level is mode times 20, so mode 5 gives 100 and mode 1 gives 20.
            control.setLevel(mode * 20);
         }

         player.start();
      } catch (Exception ex) {
      }

      return player;
   }

   public static String getAppProperty(String key) {
      return MIDletBridge.getAppProperty(key);
   }

   public static byte[] readResource(int id) {
      byte[] data = null;
      if (id != -1) {
         // The remap key is the current language name followed by the decimal id: language X and
         // id 65538 give key X65538.
         if (resourceRemap != null) {
            Integer mapped = (Integer)resourceRemap.get(langNames[languageIndex] + id);
            if (mapped != null) {
               id = mapped;
               if (mapped == -1) {
                  return null;
               }
            }
         }

         // The low 16 bits pick the entry and the high 16 bits the archive r<n>, so id 65538 reads
         // entry 2 of archive r1.
         int index = 65535 & id;
         openArchive("r" + (id >>> 16));
         data = readBlock(index);
         return data;
      } else {
         data = null;
         return data;
      }
   }

   public static void stopAll() {
      closePlayer(null);
   }

   /**
    * Mode 0 places the command by priority; mode 1 forces the left slot and any other mode the
    * right one. The command must have been defined, because its priority is unboxed from the table
    * and a missing entry throws NullPointerException.
    */
   public static void setSoftKey(int command, int mode) {
      String label = (String)commands.get(new Integer(16777216 | command));
      int priority = (Integer)commands.get(new Integer(50331648 | command));
      boolean toLeft;
      if (mode == 0) {
         int displaced;
         // Priorities 0 and 1 prefer the left slot, all others the right one.
         if (priority != 0 && priority != 1) {
            // For right-preferring priorities, a higher value wins the right slot. A lower or
            // equal one goes to the left slot and replaces whatever is there without moving it.
            if (rightCommand == -1) {
               toLeft = false;
               displaced = -1;
            } else if (priority > rightPriority) {
               displaced = rightCommand;
               toLeft = false;
            } else {
               displaced = -1;
               toLeft = true;
            }
         } else if (leftCommand != -1) {
            // A left-preferring command takes the left slot only with a strictly lower priority;
            // otherwise it goes right and overwrites that slot.
            if (priority < leftPriority) {
               displaced = leftCommand;
               toLeft = true;
            } else {
               toLeft = false;
               displaced = -1;
            }
         } else {
            displaced = -1;
            toLeft = true;
         }

         // The displaced command moves to the opposite slot through a forced call: mode 3 sends it
         // right, mode 1 left. clearSoftKeys empties both slots first. Example: left holds
         // priority 1 and a priority 0 command arrives, so the old one moves right and the new one
         // takes the left.
         if (displaced != -1) {
            clearSoftKeys();
            if (toLeft) {
               setSoftKey(displaced, 3);
            } else {
               setSoftKey(displaced, 1);
            }
         }
      } else if (mode != 1) {
         toLeft = false;
      } else {
         toLeft = true;
      }

      if (toLeft) {
         leftCommand = command;
         leftPriority = priority;
         leftText = label;
      } else {
         rightCommand = command;
         rightPriority = priority;
         rightText = label;
      }

   }

   /**
    * Reads record 1, the record saveRecord adds. The store is opened without creating it, and a
    * missing store or any error gives null.
    */
   public static byte[] readRecord(String name) {
      Platform.busy = true;
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
         store.closeRecordStore();
      } catch (Exception ex) {
      }

      return data;
   }

   /**
    * An undefined id throws NullPointerException, since the stored Integer is unboxed.
    */
   public static int getPriority(int id) {
      return (Integer)commands.get(new Integer(50331648 | id));
   }

   public static DataStream loadStream(String name) {
      byte[] data = readRecord(name);
      // Returns null when nothing is stored under name.
      return data != null ? DataStream.createReader(data, 0, data.length) : null;
   }

   public static void start() {
      if (instance == null) {
         instance = new GameScreen2();
      }

      instance.setFullScreenMode();
      started = false;
      // resumePending makes the first showNotify after setCurrent skip platform.onShow.
      resumePending = true;
      b.a.b.Display.getDisplay().setCurrent(instance);
   }

   public static int getWidth() {
      return instance.getCanvasWidth();
   }

   public static int getHeight() {
      return instance.getCanvasHeight();
   }

   /**
    * Mode 0 silences the song and forgets it. Any other mode closes the player and, if a song was
    * playing, starts the same id again so that the new volume applies.
    */
   public static void setPlayMode(int mode) {
      playMode = mode;
      if (playMode == 0) {
         stopCurrent();
      } else {
         closePlayer(currentPlayer);
         // currentPlayer still refers to the closed player here, so a non-null value means a song
         // was active.
         if (playMode != 0 && currentPlayer != null) {
            try {
               currentPlayer = createPlayer(playingId, playLoopCount, playMode);
            } catch (Exception ex) {
            }
         }
      }
   }

   public static void playSong(int id, int loopCount) {
      // Ignored while sound is off or for id -1; the id and loop count are kept so setPlayMode can
      // restart the song.
      if (playMode != 0 && id != -1) {
         closePlayer(null);
         stopCurrent();
         playLoopCount = loopCount;
         currentPlayer = createPlayer(id, loopCount, playMode);
         playingId = id;
      }
   }

   private static boolean openArchive(String name) {
      int pos = 4;
      boolean result = true;
      // Returns true at once when name is already loaded. For a new name, both cached fields are
      // cleared first, so a failed load returns false with no archive name cached.
      if (!name.equals(loadedName)) {
         Platform.busy = true;
         loadedName = null;
         archiveData = null;

         try {
            archiveData = new byte[4];
            InputStream stream;
            if ((stream = MIDletBridge.getResourceAsStream(basePath + name)) != null) {
               // The first four bytes hold the total archive size.
               stream.read(archiveData, 0, 4);
               int size = readInt32(0);
               archiveData = new byte[size];

               // The header has already been consumed, so reading starts at offset 4 and every
               // table offset keeps its file position. read may return fewer bytes than asked for,
               // so the loop repeats until size bytes are in place.
               while(pos < size) {
                  pos += stream.read(archiveData, pos, size - pos);
               }

               stream.close();
               loadedName = name;
               return result;
            }
         } catch (Exception ex) {
         }

         result = false;
      }

      return result;
   }

   public static int getLanguage() {
      return languageIndex;
   }

   public static String readString(int id) {
      String text = null;
      // -1 gives null and -2 the empty string. Any other id names entry id & 65535 of archive
      // l<language>_<id >>> 16>, decoded by readUTF as a two-byte length followed by modified
      // UTF-8. No remapping applies, and any failure gives null.
      if (id != -1) {
         if (id == -2) {
            text = "";
         } else {
            int archive = id >>> 16;
            int index = 65535 & id;

            try {
               openArchive("l" + languageIndex + "_" + archive);
               byte[] data = readBlock(index);
               DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
               text = stream.readUTF();
               stream.close();
            } catch (Exception ex) {
            }
         }
      }

      return text;
   }

   public static void loadStrings() {
      Platform.busy = true;
      strings = new String[25];
      // Every launch makes its own trial from p, which counts the launch, even in a kept process.
      settingsHolder = null;

      try {
         InputStream stream;
         // Resource p holds pairs of a one-byte slot number from 1 to 25 and a UTF string, read
         // until end of file.
         if ((stream = MIDletBridge.getResourceAsStream(basePath + "p")) != null) {
            DataInputStream data = new DataInputStream(stream);

            try {
               while(true) {
                  byte index = data.readByte();
                  strings[index - 1] = data.readUTF();
               }
            } catch (EOFException ex) {
               data.close();
            }
         }
      } catch (Exception ex) {
      }

      // Application properties DCHOC-1 to DCHOC-25 override the matching slots.
      for(int i = 1; i <= 25; ++i) {
         String value;
         if ((value = MIDletBridge.getAppProperty("DCHOC-" + i)) != null) {
            strings[i - 1] = value;
         }
      }

      Vector names = new Vector();
      int count = 0;

      // Probes languages in order. For each index it reads strings 0, 1 and 3 of archive l<n>_0,
      // then continues while archive l<n+1>_0 opens. The do-while counts language 0 before any
      // archive check.
      do {
         languageIndex = count;
         names.addElement(readString(0));
         names.addElement(readString(1));
         names.addElement(readString(3));
         ++count;
      } while(openArchive("l" + count + "_" + 0));

      languages = new String[count][2];
      langNames = new String[count];
      int selected = 0;
      int pos = 0;

      for(int lang = 0; lang < count; ++lang) {
         languages[lang][0] = (String)names.elementAt(pos++);
         langNames[lang] = (String)names.elementAt(pos++);
         // The language whose string 1 equals slot 7 (strings[6]) becomes the current one; with no
         // match it stays 0.
         if (langNames[lang].equals(strings[6])) {
            selected = lang;
         }

         languages[lang][1] = (String)names.elementAt(pos++);
      }

      languageIndex = selected;
      // An empty table is in place while the remap resource itself is read, so that lookup falls
      // through to the raw id.
      resourceRemap = new Hashtable();

      try {
         DataInputStream data = new DataInputStream(new ByteArrayInputStream(readResource(2424904)));

         try {
            // Each entry is a UTF language name, an int id and an int target id; the key void
            // turns remapping off altogether.
            while(true) {
               String key = data.readUTF();
               if ("void".equals(key)) {
                  resourceRemap = null;
                  break;
               }

               int id = data.readInt();
               int target = data.readInt();
               resourceRemap.put(key + id, new Integer(target));
            }
         } catch (EOFException ex) {
         }

         data.close();
      } catch (Exception ex) {
      }

      commands = new Hashtable();
      leftCommand = -1;
      rightCommand = -1;
      // Bar height is the font height plus 15 px above and below plus 2, which replaces any value
      // set earlier by setTextRenderer.
      barHeight = (font = Font.getFont(32, 1, 8)).getHeight() + 15 + 15 + 2;
      canvasGraphics = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getGraphics(instance);
   }

   public static String getString(int id) {
      // Ids run from 1 to 25. Id 5 is a list joined by !.!, and each part can be replaced by the
      // property DCHOC-GMG-<part index>; a property equal to slot 25 makes that part none. The
      // rebuilt list is returned unless the value is null or every part is none, which both give
      // null.
      String value = strings[id - 1];
      if (id == 5) {
         if (value != null) {
            String noneMarker = strings[24];
            int count = 0;

            // Counts the parts: each pass counts one, then jumps past the next separator. For
            // "a!.!b", pos goes 0, then 1+3=4, then 5+3=8, giving 2 parts. An empty value gives 0
            // parts, and so null.
            for(int pos = 0; pos < value.length(); pos += 3) {
               ++count;
               pos = value.indexOf("!.!", pos);
               if (pos == -1) {
                  pos = value.length();
               }
            }

            String[] parts = new String[count];
            int start = 0;
            boolean allNone = true;

            for(int part = 0; part < parts.length; ++part) {
               int end = value.indexOf("!.!", start);
               if (end == -1) {
                  end = value.length();
               }

               String original = value.substring(start, end);
               String override = MIDletBridge.getAppProperty("DCHOC-GMG-" + part);
               if (override != null && !override.equals("")) {
                  if (override.equals(noneMarker)) {
                     override = "none";
                  }
               } else {
                  override = original;
               }

               if (!override.equals("none") && allNone) {
                  allNone = false;
               }

               parts[part] = override;
               start = end + 3;
            }

            if (!allNone) {
               value = parts[0];

               for(int part = 1; part < parts.length; ++part) {
                  value = value + "!.!" + parts[part];
               }

               return value;
            }
         }

         value = null;
      }

      return value;
   }

   public static String[][] getLanguages() {
      return languages;
   }

   public static String getDisplayName() {
      String result = null;
      // Slot 22 holds a number that picks a label id from the third row. Id -1 reads as null and
      // id -2 as the empty string, and a single-character label is dropped too, so all three cases
      // return "".
      int[][] labelIds = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 129, -2, 130, 131}};
      String setting = getString(22);
      if (setting != null) {
         int index = Integer.parseInt(setting);
         String label = readString(labelIds[2][index]);
         if (label == null || label.length() != 1) {
            result = label;
         }
      }

      return result == null ? "" : result;
   }

   public static void releaseHeldKeys(int mode) {
      // Only mode 0 acts: each held key gets a release event (type 1) and the list empties; any
      // other mode leaves the list as it is.
      if (mode == 0) {
         for(int i = 0; i <= lastHeld; ++i) {
            platform.onKey(heldKeys[i], 1);
         }

         lastHeld = -1;
      }
   }

   /**
    * Uses the same lookup as readResource, but passes the archive array with the entry's offset
    * and length to DataStream.createReader rather than copying the bytes here.
    */
   public static DataStream readEntry(int id) {
      DataStream chunk = null;
      if (id != -1) {
         if (resourceRemap != null) {
            Integer mapped = (Integer)resourceRemap.get(langNames[languageIndex] + id);
            if (mapped != null) {
               id = mapped;
               if (mapped == -1) {
                  return null;
               }
            }
         }

         int index = 65535 & id;
         openArchive("r" + (id >>> 16));
         int total = archiveData.length;
         int entryCount = readInt32(4);
         int offset = readInt32((index << 2) + 8);
         int length = index == entryCount - 1 ? total - offset : readInt32((index << 2) + 8 + 4) - offset;
         chunk = DataStream.createReader(archiveData, offset, length);
         return chunk;
      } else {
         chunk = null;
         return chunk;
      }
   }

   /**
    * Replays the events queued by the canvas callbacks: presses first, then releases, then
    * repeats, and each queue is emptied afterwards. onKey receives type 0 for press, 1 for
    * release, 2 for repeat and 3 for a soft-key command.
    */
   public static void flushPending() {
      if (hasPressed) {
         for(int i = 0; i <= lastPressed; ++i) {
            releaseHeldKeys(3);
            int key;
            // Codes -6 and -7 fire the command in the left or right slot instead of a key press,
            // and do nothing when that slot is empty.
            if ((key = pressedKeys[i]) != -6 && key != -7) {
               platform.onKey(key, 0);
            } else if (key == -6) {
               if (leftCommand != -1) {
                  platform.onKey(leftCommand, 3);
               }
            } else if (rightCommand != -1) {
               platform.onKey(rightCommand, 3);
            }
         }

         hasPressed = false;
         lastPressed = -1;
      }

      if (hasReleased) {
         for(int i = 0; i <= lastReleased; ++i) {
            int removed = 0;
            int key = releasedKeys[i];

            // keyReleased has already dropped the key from heldKeys, so this pass finds a match
            // only if the key was pressed again since then.
            for(int j = 0; j <= lastHeld; ++j) {
               if (heldKeys[j] == key) {
                  ++removed;
               }

               if (j + removed <= lastHeld) {
                  heldKeys[j] = heldKeys[j + removed];
               }
            }

            lastHeld -= removed;
            // Soft-key releases are not forwarded, since their presses became commands.
            if (key != -6 && key != -7) {
               platform.onKey(key, 1);
            }
         }

         hasReleased = false;
         lastReleased = -1;
      }

      if (hasRepeated) {
         for(int i = 0; i <= lastRepeated; ++i) {
            platform.onKey(repeatedKeys[i], 2);
         }

         hasRepeated = false;
         lastRepeated = -1;
      }

   }

   public static int getBarHeight() {
      return barHeight;
   }

   // Maps game actions to the matching keypad digit codes.
   public static int mapKey(int keyCode) {
      int action = 0;
      // Digit keys 0-9 (codes 48-57), * (42) and # (35) pass through unchanged. Any other code
      // except -10 is translated through its game action into a digit code; for example, action 1
      // gives 50, the code of 2. Codes with no listed action become 0.
      if ((keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
         if (keyCode != -10) {
            try {
               action = instance.getGameAction(keyCode);
            } catch (Exception ex) {
               action = 0;
            }
         }

         if (action != 0) {
            if (action == 8) {
               keyCode = 53;
            } else if (action == 1) {
               keyCode = 50;
            } else if (action == 6) {
               keyCode = 56;
            } else if (action == 2) {
               keyCode = 52;
            } else if (action == 5) {
               keyCode = 54;
            } else {
               keyCode = 0;
            }
         } else {
            keyCode = 0;
         }
      }

      return keyCode;
   }

   public static int getPlayHeight() {
      return instance.getCanvasHeight() - barHeight;
   }

   public static Image loadImage(int id) {
      Image image = null;
      if (id != -1) {
         if (resourceRemap != null) {
            Integer mapped = (Integer)resourceRemap.get(langNames[languageIndex] + id);
            if (mapped != null) {
               id = mapped;
               if (mapped == -1) {
                  return null;
               }
            }
         }

         // The id is remapped already, so the entry is read as it stands.
         openArchive("r" + (id >>> 16));
         byte[] data = readBlock(65535 & id);
         image = Image.createImage(data, 0, data.length);
         return image;
      } else {
         image = null;
         return image;
      }
   }

   public static void stopCurrent() {
      closePlayer(currentPlayer);
      // playingId -1 and a null player mark that nothing is playing, so setPlayMode skips the
      // restart.
      playingId = -1;
      currentPlayer = null;
   }

   public static void setLanguage(int index) {
      languageIndex = index;
   }

   public static void clearSoftKeys() {
      leftCommand = -1;
      leftText = null;
      rightCommand = -1;
      rightText = null;
   }

   // Reads a big-endian int from the loaded archive.
   private static int readInt32(int pos) {
      return (archiveData[pos] & 255) << 24 | (archiveData[pos + 1] & 255) << 16 | (archiveData[pos + 2] & 255) << 8 | archiveData[pos + 3] & 255;
   }

   public static void paint() {
      // Order matters: the platform draws the frame first, the bar is painted over the bottom
      // barHeight pixels with the labels on top, afterPaint runs, and then the frame is flushed to
      // the display.
      platform.paint(canvasGraphics);
      Graphics graphics = canvasGraphics;
      int width = instance.getCanvasWidth();
      // getPlayHeight plus barHeight is the canvas height, so labels sit 15 px above the bottom
      // edge.
      int baseline = getPlayHeight() + barHeight - 15;
      graphics.setClip(0, 0, instance.getCanvasWidth(), getPlayHeight() + barHeight);
      graphics.setColor(16777215);
      graphics.fillRect(0, getPlayHeight(), instance.getCanvasWidth(), barHeight);
      graphics.setFont(font);
      if (leftCommand != -1) {
         if (textRenderer != null) {
            leftBarWidth = textRenderer.stringWidth(leftText) + 15;
            textRenderer.drawString(graphics, leftText, 15, baseline, 36);
         } else {
            int textY = baseline - 1;
            leftBarWidth = font.stringWidth(leftText);
            // Black outline, then the white text on top.
            graphics.setColor(0);
            graphics.drawString(leftText, 15, textY, 36);
            graphics.drawString(leftText, 16, textY - 1, 36);
            graphics.drawString(leftText, 17, textY, 36);
            graphics.drawString(leftText, 16, textY + 1, 36);
            graphics.setColor(16777215);
            graphics.drawString(leftText, 16, textY, 36);
         }

         // Each tappable width is at least a quarter of the canvas width, for example 60 px on a
         // 240 px canvas, so pointerPressed accepts taps at least that far in from each edge.
         leftBarWidth = Math.max(leftBarWidth, instance.getCanvasWidth() >> 2);
      }

      if (rightCommand != -1) {
         if (textRenderer != null) {
            rightBarWidth = textRenderer.stringWidth(rightText) + 15;
            textRenderer.drawString(graphics, rightText, width - rightBarWidth, baseline, 36);
         } else {
            int textX = width - 15;
            int textY = baseline - 1;
            rightBarWidth = font.stringWidth(rightText);
            graphics.setColor(0);
            graphics.drawString(rightText, textX - 1, textY, 40);
            graphics.drawString(rightText, textX, textY - 1, 40);
            graphics.drawString(rightText, textX + 1, textY, 40);
            graphics.drawString(rightText, textX, textY + 1, 40);
            graphics.setColor(16777215);
            graphics.drawString(rightText, textX, textY, 40);
         }

         rightBarWidth = Math.max(rightBarWidth, instance.getCanvasWidth() >> 2);
      }

      platform.afterPaint();
      instance.getCanvasWidth();
      instance.getCanvasHeight();
      org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().flushGraphics(instance);
   }

   private static Player createPlayerFor(int id) {
      Player player = null;

      try {
         // Always asks for MIME_TYPES[0], so every sound goes to the player as audio/midi. Any
         // failure, including a missing resource, gives null.
         player = Manager.createPlayer(new ByteArrayInputStream(readResource(id)), MIME_TYPES[0]);
      } catch (Exception ex) {
         player = null;
      }

      return player;
   }

   public static void disableLoading() {
      loadingDisabled = true;
   }

   public static int getPlayMode() {
      return playMode;
   }

   /**
    * After the size, the archive has the entry count at byte 4 and a table of entry start offsets
    * at byte 8 + 4*index. For index 2 the start is read at byte 16, and the length is the start at
    * byte 20 minus it; the last entry runs to the archive end. The bytes are copied out, so the
    * result does not depend on which archive is loaded later.
    */
   private static byte[] readBlock(int index) {
      byte[] data = null;
      int total = archiveData.length;
      int entryCount = readInt32(4);
      int offset = readInt32((index << 2) + 8);
      int length;
      if (index == entryCount - 1) {
         length = total - offset;
      } else {
         length = readInt32((index << 2) + 8 + 4) - offset;
      }

      data = new byte[length];
      System.arraycopy(archiveData, offset, data, 0, length);
      return data;
   }

   public static int getLeftCommand() {
      return leftCommand;
   }

   public static LoadingScreen getSettings() {
      // Created lazily; loadStrings discards it, so the next call after loadStrings makes a new
      // one.
      if (settingsHolder == null) {
         settingsHolder = new LoadingScreen();
      }

      return settingsHolder;
   }

   public static Sprite getRenderer() {
      if (renderer == null) {
         renderer = new Sprite();
      }

      return renderer;
   }

   public static ScoreBoard createScoreBoard() {
      return new ScoreBoard();
   }

   @Override
   protected final void keyReleased(int keyCode) {
      // Removes every copy of keyCode from heldKeys in place by shifting entries left over each
      // match. Held [4, 7, 4] and a release of 4: index 0 takes 7, index 1 takes the trailing 4,
      // and index 2 counts it as a second match, leaving lastHeld 0 and [7].
      int removed = 0;

      for(int i = 0; i <= lastHeld; ++i) {
         if (heldKeys[i] == keyCode) {
            ++removed;
         }

         if (i + removed <= lastHeld) {
            heldKeys[i] = heldKeys[i + removed];
         }
      }

      lastHeld -= removed;
      // At most five releases are queued per flush; later ones still leave the held list but are
      // not reported.
      if (lastReleased < 4) {
         ++lastReleased;
         releasedKeys[lastReleased] = keyCode;
      }

      hasReleased = true;
   }

   @Override
   public final void pointerDragged(int pointerX, int pointerY) {
      try {
         // A drag without a press in the play area first sends a press (type 0), so onPointer sees
         // a press before the first drag (type 2).
         if (!this.pressSent) {
            platform.onPointer(pointerX, pointerY, 0);
         }

         this.pressSent = true;
         platform.onPointer(pointerX, pointerY, 2);
      } catch (Exception ex) {
      }
   }

   @Override
   public final void paint(Graphics graphics) {
   }

   @Override
   protected final void hideNotify() {
      try {
         // Any Throwable from the platform is swallowed here.
         platform.onHide();
      } catch (Throwable ex) {
      }
   }

   @Override
   public final void pointerPressed(int pointerX, int pointerY) {
      try {
         releaseHeldKeys(3);
      } catch (Exception ex) {
         return;
      }

      try {
         // Taps below the play area hit the soft keys, using the bar widths from the last paint,
         // and the left slot wins where both areas overlap. Only presses in the play area set
         // pressSent, so a release after a bar tap first sends a press to onPointer.
         if (pointerY > getPlayHeight()) {
            boolean onLeft = pointerX < leftBarWidth;
            boolean onRight = pointerX > instance.getCanvasWidth() - rightBarWidth;
            if (leftCommand != -1 && onLeft) {
               platform.onKey(leftCommand, 3);
            } else if (rightCommand != -1 && onRight) {
               platform.onKey(rightCommand, 3);
            }
         } else {
            this.pressSent = true;
            platform.onPointer(pointerX, pointerY, 0);
         }
      } catch (Exception ex) {
      }

   }

   @Override
   protected final void keyRepeated(int keyCode) {
      // Soft keys produce no repeat events; other repeats are capped at five per flush.
      if (keyCode != -6 && keyCode != -7) {
         if (lastRepeated < 4) {
            ++lastRepeated;
            repeatedKeys[lastRepeated] = keyCode;
         }

         hasRepeated = true;
      }

   }

   @Override
   public final void pointerReleased(int pointerX, int pointerY) {
      try {
         if (!this.pressSent) {
            platform.onPointer(pointerX, pointerY, 0);
         }

         // Clearing pressSent makes the next drag or release without a play-area press send its
         // own press first.
         this.pressSent = false;
         platform.onPointer(pointerX, pointerY, 1);
      } catch (Exception ex) {
      }
   }

   /**
    * Key press: held keys live in heldKeys, which grows by one element when full. Only the first
    * five presses per flush are recorded for reporting. Later presses are still held but are not
    * reported as pressed.
    */
   @Override
   protected final void keyPressed(int keyCode) {
      lastHeld++;
      if (lastHeld >= heldKeys.length) {
         int[] old = heldKeys;
         heldKeys = new int[heldKeys.length + 1];
         System.arraycopy(old, 0, heldKeys, 0, old.length);
      }

      heldKeys[lastHeld] = keyCode;
      if (lastPressed < 4) {
         ++lastPressed;
         pressedKeys[lastPressed] = keyCode;
      }

      hasPressed = true;
   }

   @Override
   protected final void showNotify() {
      // The first show after start only clears the flag; later shows resume the platform, and any
      // Throwable from it is ignored.
      if (resumePending) {
         resumePending = false;
      } else {
         try {
            platform.onShow();
         } catch (Throwable ex) {
         }
      }

   }
}
