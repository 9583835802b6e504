/*
 * Loads a MIDI file, turns its note events into timed notes grouped by track and channel, and
 * draws the first group as two scrolling bar graphs, the lower one a copy set to program 54.
 * setup() has Music parse the sequence and sort the notes into NoteSets, then builds one Graph per
 * set, and each Graph opens its own synthesizer. Each frame, draw() fades the canvas, draws both
 * graphs, hit-tests the mouse and scrolls the bars left by speed pixels. Hovering a bar plays that
 * note and stops the one hovered before, and destroy() silences every note at shutdown.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

import processing.core.PApplet;

public class version4 extends PApplet {

Music music;
NoteSet[] noteSets;
/**
 * graphs[0] is the upper graph and graphs[1] the mirrored lower one; destroy() reads a null
 * graphs[1] as a setup() that did not finish.
 */
Graph[] graphs = new Graph[2];
/**
 * graphNoteSets[1] holds fresh Note objects copied from [0], so changing its program leaves the
 * upper graph's notes as parsed.
 */
NoteSet[] graphNoteSets = new NoteSet[2];

public void setup() {
  size(500, 500);
  smooth();
  strokeCap(SQUARE);

  try {
    // An empty file also lands in the catch below, because noteSets[0] and prepare()'s notes[0]
    // throw on empty arrays.
    music = new Music("veni-creator-spiritus.mid");
    noteSets = music.sortIntoNoteSets(music.parse());

    // Only the first set is drawn; sets come in the order their track and channel first appear in
    // the parsed notes.
    graphNoteSets[0] = noteSets[0];
    graphNoteSets[1] = new NoteSet(graphNoteSets[0]);
    // Every copied note gets program 54, so both graphs play the same pitches with different
    // programs.
    graphNoteSets[1].setProgramNumber(54);

    // Each graph gets half the window for its tallest bar, and the two graphs swap their normal
    // and selected colors, both at alpha 127.
    graphs[0] = new Graph(graphNoteSets[0].getNotes(), height/2, color(255, 127), color(0, 127));
    graphs[1] = new Graph(graphNoteSets[1].getNotes(), height/2, color(0, 127), color(255, 127));
    // With orientation -1 and offsetY 250, the baseline is 250 + 250 = 500, the window bottom, so
    // the lower bars grow upward toward the middle.
    graphs[1].verticalOrientation = -1;
    graphs[1].offsetY = height/2;

  } 
  catch (Exception exception) {
    println(exception.getMessage());
    // Without its notes the sketch has nothing to draw, so it stops after setup().
    exit();
  }

}

/**
 * Pixels scrolled per frame; at 20 ms per pixel in getTimeOffsetX, one frame advances 20 ms of
 * music.
 */
int speed = 1;

public void draw() {
  noStroke();
  // A translucent gray rect fades earlier frames instead of clearing them, which leaves trails
  // behind the moving bars.
  fill(127, 10);
  rect(0,0, width, height);

  for (int i=0; i<graphs.length; i++) {
    graphs[i].draw();
    // Hit-testing every frame, not only on mouse motion, also plays a note that scrolls under a
    // still cursor.
    graphs[i].mouseMoved(mouseX, mouseY);
    // offsetX only grows here, so bars keep moving left, and the graphs go blank once they pass
    // the last note.
    graphs[i].offsetX += speed;
  }
}

public void mouseMoved() {
  for (int i=0; i<graphs.length; i++) {
    graphs[i].mouseMoved(mouseX, mouseY);
  }
}

/**
 * This silences every note still sounding, in both the parsed sets and the graph sets, then
 * closes the sequencer and the graphs' synthesizers.
 */
public void destroy() {
  // music stays null when its constructor threw, so this test guards close().
  if (music != null)
    music.sequencer.close();
  // After a failed setup() there are no graphs and no note has played.
  if (graphs[1] == null)
    return;
  for (int i=0; i<noteSets.length; i++)
    noteSets[i].stopAll();
  for (int i=0; i<graphNoteSets.length; i++)
    graphNoteSets[i].stopAll();
  for (int i=0; i<graphs.length; i++)
    if (graphs[i].synthesizer != null)
      graphs[i].synthesizer.close();
}

/**
 * Run as an application, Processing shuts the sketch down through dispose(), never destroy().
 */
public void dispose() {
  destroy();
  super.dispose();
}

/**
 * Draws one note array as bars (x from start time, width from duration, height from pitch) and
 * plays the hovered note. Its height field shadows the sketch's, while width is the sketch's.
 */
class Graph {
  Note[] notes;
  int height;

  int normalColor;
  int selectedColor;

  /**
   * Only 1 or -1 work: 1 hangs bars down from offsetY, -1 raises them from offsetY + height, and
   * detect() tests just these two values.
   */
  int verticalOrientation = 1;
  int offsetY = 0;

  int minNoteNumber;
  int maxNoteNumber;

  /**
   * These stay null when no synthesizer is available, and mouseMoved() then highlights notes
   * without sounding them.
   */
  Synthesizer synthesizer;
  Receiver receiver;

  Graph(Note[] notes, int height, int normalColor, int selectedColor) {
    this.notes = notes;
    this.height = height;
    this.normalColor = normalColor;
    this.selectedColor = selectedColor;
    prepare();
  }

  /**
   * Needs at least one note. The synthesizer opens only once, so a second call only rescans the
   * pitch range.
   */
  public void prepare() {
    minNoteNumber = notes[0].noteNumber;
    maxNoteNumber = notes[0].noteNumber;
    for (int i=1; i<notes.length; i++) {
      if (notes[i].noteNumber < minNoteNumber)
        minNoteNumber = notes[i].noteNumber;
      if (notes[i].noteNumber > maxNoteNumber)
        maxNoteNumber = notes[i].noteNumber;
    }
    if (synthesizer == null) {
      try {
        synthesizer = MidiSystem.getSynthesizer();
        synthesizer.open();
        receiver = synthesizer.getReceiver();
      } 
      catch (MidiUnavailableException exception) {
        println(exception.getMessage());
      }
    }
  }

  /**
   * Times are milliseconds from parse(); a note starting at 3000 ms sits 150 px from the scroll
   * origin, and notes under 20 ms get 0 px width.
   */
  public int getTimeOffsetX(long time) {
    return (int)(time / 20);
  }

  public int getNoteWidth(Note note) {
    return getTimeOffsetX(note.duration());
  }

  public int getNoteHeight(Note note) {
    // For example, with min 60, max 72 and height 250, there are 13 levels and each step is
    // 250/13 = 19 px using integer division, so pitch 72 is 13*19 = 247 px and pitch 60 is 19 px.
    // The sign flips with verticalOrientation.
    return (note.noteNumber-minNoteNumber+1) * (height/(maxNoteNumber-minNoteNumber+1)) * verticalOrientation;
  }

  /**
   * x is a base position added to the note's start; callers pass 0.
   */
  public int getNoteX(Note note, int x) {
    return x + getTimeOffsetX(note.startTime) - offsetX;
  }

  public void drawNote(Note note, int x, int y) {
    // The test is by identity, so only this graph's own hovered Note object is highlighted.
    if (currentNote == note)
      fill(selectedColor);
    else
      fill(normalColor);
    noStroke(); 
    rect(x, y, getNoteWidth(note), getNoteHeight(note));
  }

  public void draw() {
    int y = (verticalOrientation == 1) ? 0 : height;
    y += offsetY;
    for (int i=0; i<notes.length; i++) {
      Note note = notes[i];
      int x = getNoteX(note, 0);
      // Bars wholly outside the window are skipped; detect() uses the same test so hidden bars
      // can't be hit.
      if (x > width || x+getNoteWidth(note) < 0)
        continue;
      drawNote(note, x, y);
    }
  }

  int offsetX = 0;
  /**
   * The last hovered note stays current after the mouse leaves it, so it keeps sounding until
   * another note is hovered.
   */
  Note currentNote;

  /**
   * Returns the first note in array order whose bar holds the point, edges included. With
   * orientation -1 the height is negative, so a baseline of 500 and height -247 accepts my from
   * 253 to 500.
   */
  public Note detect(int mx, int my) {
    int y = (verticalOrientation == 1) ? 0 : height;
    y += offsetY;
    for (int i=0; i<notes.length; i++) {
      Note note = notes[i];
      int x = getNoteX(note, 0);
      if (x > width || x+getNoteWidth(note) < 0)
        continue;
      if (  (mx >= x) && (mx <= x+getNoteWidth(note)) &&
      ((verticalOrientation == 1 && my >= y && my <= y+getNoteHeight(note)) ||
          (verticalOrientation == -1 && my <= y && my >= y+getNoteHeight(note)))
        )
        return note;
    }
    return null;
  }

  public void mouseMoved(int mx, int my) {

    Note note = detect(mx, my);
    if (note != null) {
      // The previous note is stopped only on a switch to a different note.
      if (currentNote != note && currentNote != null)
        currentNote.stop();
      // Replaying only a newly hovered note keeps a held cursor from retriggering the note every
      // frame.
      if (note != currentNote && receiver != null) {
        note.play(receiver);
        print("note played - ");
        note.printOut();
      }
      currentNote = note;
    }
  }

  /**
   * Sums bar widths, which differs from the graph's span when notes leave gaps or overlap.
   */
  public int getTotalWidth() {
    int totalWidth = 0;
    for (int i=0; i<notes.length; i++) {
      totalWidth += getNoteWidth (notes[i]);
    }
    return totalWidth;
  }
}

class Music {
  Sequence sequence;
  Sequencer sequencer;

  Music(String fileName) throws  MalformedURLException, 
    IOException, MidiUnavailableException, InvalidMidiDataException {
    byte[] bytes = loadBytes(fileName);
    sequence = MidiSystem.getSequence(new ByteArrayInputStream(bytes));
    // Prints the track count.
    println(sequence.getTracks().length);
    sequencer = MidiSystem.getSequencer();
    sequencer.open();
    sequencer.setSequence(sequence);
  }

  public void play() {
    sequencer.start();
  }

  public Note[] parse() {

    // Milliseconds per tick, averaged over the whole sequence: 2,000,000 µs over 960 ticks gives
    // about 2.083 ms per tick, so tempo changes are smoothed into one linear scale.
    float tickUnit = (float)sequence.getMicrosecondLength()/sequence.getTickLength()/1000;

    ArrayList notes = new ArrayList();

    // Keyed by channel only and kept across tracks, so a program set in one track carries into
    // later-scanned tracks whatever its time.
    HashMap channelPrograms = new HashMap();

    Track[] tracks = sequence.getTracks();

    for (int i=0; i<tracks.length; i++) {
      for (int j=0; j<tracks[i].size(); j++) {
        MidiEvent event = tracks[i].get(j);
        if (event.getMessage() instanceof ShortMessage) {
          ShortMessage message = (ShortMessage)event.getMessage();
          if (message.getCommand()==ShortMessage.NOTE_ON && message.getData2() > 0) {
            // Each NOTE_ON first ends the latest note on the same track and channel at this start
            // time, so a channel holds one note at a time. A note already ended by NOTE_OFF before
            // this start keeps its end, so the rest between them stays.
            long startTime = (long)(event.getTick() * tickUnit);
            Note lastNote = getLastNote(notes, i, message.getChannel());
            if (lastNote != null && lastNote.endTime > startTime)
              lastNote.endTime = startTime;
            int programNumber = 0;
            int noteNumber = message.getData1();
            int velocity = message.getData2();
            if (channelPrograms.containsKey(message.getChannel()))
              programNumber = ((Integer)channelPrograms.get(message.getChannel())).intValue();
            // The provisional end is the track's last tick, so a note never turned off lasts to
            // the end of its track.
            notes.add(
            new Note(i, message.getChannel(), programNumber, noteNumber, velocity, 
            startTime, (long)(tracks[i].ticks() * tickUnit)));
          } 
          else if (message.getCommand()==ShortMessage.NOTE_OFF || message.getCommand()==ShortMessage.NOTE_ON) {
            // This ends the latest note for the track and channel whatever its note number. A
            // NOTE_ON with velocity 0 is a NOTE_OFF.
            endLastNote(notes, i, message.getChannel(), (long)(event.getTick() * tickUnit));
          } 
          else if (message.getCommand()==ShortMessage.PROGRAM_CHANGE) {
            channelPrograms.put(message.getChannel(), message.getData1());
          }
        }
      }
    }
    // Empty notes are removed first, so a zero-length note cut off at its own start tick does not
    // sit between two notes that should join.
    removeEmptyNotes(notes);
    joinContiguousNotes(notes);

    Note[] out = new Note[notes.size()];
    for (int i=0; i<notes.size(); i++) {
      out[i] = (Note)notes.get(i);
    }

    return out;
  }

  /**
   * Searches backwards for the newest note on the track and channel, whatever its pitch.
   */
  public Note getLastNote(ArrayList notes, int track, int channel) {
    for (int i=notes.size()-1; i>=0; i--) {
      Note note = (Note)notes.get(i);
      if (note.track == track && note.channel == channel)
        return note;
    }
    return null;
  }

  public void endLastNote(ArrayList notes, int track, int channel, long time) {
    Note note = getLastNote(notes, track, channel);
    if (note != null)
      note.endTime = time;
  }

  public void removeEmptyNotes(ArrayList notes) {
    int i = 0;
    // i advances only when nothing was removed, because a removal shifts the next note into slot
    // i.
    while (i < notes.size()) {
      Note note = (Note)notes.get(i);
      if (note.duration()==0)
        notes.remove(i);
      else
        i++;
    }
  }

  /**
   * Compares only list neighbours. The merged note stays at i-1 and is tested again, so 0–500,
   * 500–800 and 800–1000 on one pitch become 0–1000.
   */
  public void joinContiguousNotes(ArrayList notes) {
    int i = 1;
    while (i < notes.size()) {
      Note note1 = (Note)notes.get(i-1);
      Note note2 = (Note)notes.get(i);
      if (
      (note1.endTime == note2.startTime) &&
          (note1.channel == note2.channel) &&
          (note1.noteNumber == note2.noteNumber) &&
          (note1.track == note2.track)
        ) {
        note1.endTime = note2.endTime;
        notes.remove(i);
      } 
      else
        i++;
    }
  }

  /**
   * Notes keep their parse order inside each set, and sets are found by a linear scan per note.
   */
  public NoteSet[] sortIntoNoteSets(Note[] notes) {
    ArrayList noteSets = new ArrayList();
    for (int i=0; i<notes.length; i++) {
      boolean found = false;
      for (int j=0; found==false && j<noteSets.size(); j++) {
        NoteSet noteSet = (NoteSet)noteSets.get(j);
        if (noteSet.track == notes[i].track && noteSet.channel == notes[i].channel) {
          noteSet.notes.add(notes[i]);
          found = true;
        }
      }
      if (found == false) {
        NoteSet noteSet = new NoteSet(notes[i].track, notes[i].channel);
        noteSet.notes.add(notes[i]);
        noteSets.add(noteSet);
      }
    }
    NoteSet[] noteSetsArray = new NoteSet[noteSets.size()];
    for (int i=0; i<noteSets.size(); i++) {
      noteSetsArray[i] = (NoteSet)noteSets.get(i);
    }
    return noteSetsArray;
  }
}

/**
 * Start and end times are milliseconds. receiver is set by play() and cleared by stop(), and
 * isPlaying() reads it.
 */
class Note {

  int track;
  int channel;
  int programNumber;
  int noteNumber;
  int velocity;
  long startTime;
  long endTime;

  Receiver receiver;

  Note(int track, int channel, int programNumber, int noteNumber, int velocity, long startTime, long endTime) {
    this.track = track;
    this.channel = channel;
    this.programNumber = programNumber;
    this.noteNumber = noteNumber;
    this.velocity = velocity;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * receiver is not copied, so a copy starts silent and is stopped independently.
   */
  Note(Note note) {
    track = note.track;
    channel = note.channel;
    programNumber = note.programNumber;
    noteNumber = note.noteNumber;
    velocity = note.velocity;
    startTime = note.startTime;
    endTime = note.endTime;
  }

  public void play(Receiver receiver) {
    try {
      ShortMessage message = new ShortMessage();
      // send program
      message.setMessage(ShortMessage.PROGRAM_CHANGE, channel, programNumber, 0);
      receiver.send(message, -1);
      // send note on
      message.setMessage(ShortMessage.NOTE_ON, channel, noteNumber, velocity);
      receiver.send(message, -1);
      this.receiver = receiver;
    } 
    catch (InvalidMidiDataException exception) {
      println(exception.getMessage());
    }
  }

  /**
   * Sends NOTE_OFF only for a note that was played, using its velocity as release velocity, then
   * clears receiver so a second call sends nothing.
   */
  public void stop() {
    if (receiver != null) {
      try {
        ShortMessage message = new ShortMessage();
        // send note off
        message.setMessage(ShortMessage.NOTE_OFF, channel, noteNumber, velocity);
        receiver.send(message, -1);
      } 
      catch (InvalidMidiDataException exception) {
        println(exception.getMessage());
      }      
      receiver = null;
    }
  }

  public boolean isPlaying() {
    return (receiver != null) ? true : false;
  }

  public long duration() {
    return endTime - startTime;
  }

  public boolean containsTime(long time) {
    // Both ends are inclusive.
    return (startTime <= time && endTime >= time) ? true : false;
  }

  public void printOut() {
    print("track: ");
    print(track);
    print("; channel: ");
    print(channel);
    print("; programNumber: ");
    print(programNumber);
    print("; noteNumber: ");
    print(noteNumber);
    print("; velocity: ");
    print(velocity);
    print("; startTime: ");
    print(startTime);
    print("; endTime: ");
    print(endTime);
    print("; duration: ");
    println(duration());
  }
}

/**
 * Holds the notes of one track and channel in parse order.
 */
class NoteSet {

  int track;
  int channel;
  ArrayList notes = new ArrayList();

  NoteSet(int track, int channel) {
    this.track = track;
    this.channel = channel;
  }

  NoteSet(NoteSet noteSet) {
    track = noteSet.track;
    channel = noteSet.channel;
    for (int i=0; i<noteSet.notes.size(); i++) {
      Note note = (Note)noteSet.notes.get(i);
      notes.add(new Note(note));
    }
  }

  /**
   * Each call builds a new array around the same Note objects, so callers changing those notes
   * change the set.
   */
  public Note[] getNotes() {
    Note[] notesArray = new Note[notes.size()];
    for (int i=0; i<notes.size(); i++) {
      notesArray[i] = (Note)notes.get(i);
    }
    return notesArray;
  }

  /**
   * No range check; out-of-range data makes setMessage throw in play(), which prints the message.
   */
  public void incrementVelocity(int i) {
    for (int j=0; j<notes.size(); j++) {
      Note note = (Note)notes.get(j);
      note.velocity += i;
    }
  }

  public void incrementNoteNumber(int i) {
    Note[] notesArray = getNotes();
    for (int j=0; j<notesArray.length; j++) {
      notesArray[j].noteNumber += i;
    }
  }

  public void stopAll() {
    Note[] notesArray = getNotes();
    for (int j=0; j<notesArray.length; j++) {
      notesArray[j].stop();
    }
  }

  /**
   * A single wrap by 128 keeps results in 0–127 for steps up to ±128, e.g. 125 + 5 = 130 becomes 2
   * and -3 becomes 125.
   */
  public void incrementProgramNumber(int i) {
    Note[] notesArray = getNotes();
    for (int j=0; j<notesArray.length; j++) {
      notesArray[j].programNumber += i;
      if (notesArray[j].programNumber < 0) 
        notesArray[j].programNumber += 128; 
      else if (notesArray[j].programNumber > 127)
        notesArray[j].programNumber -= 128;
    }
  }

  public void setProgramNumber(int i) {
    Note[] notesArray = getNotes();
    for (int j=0; j<notesArray.length; j++) {
      notesArray[j].programNumber = i;
    }
  }
}

  static public void main(String[] args) {
    // Starts the sketch by its class name with a light background around the window.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "version4" });
  }
}
