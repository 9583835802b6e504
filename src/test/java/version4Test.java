import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Runs the real sketch once under the test display, then holds its drawing still so that the tests
 * can hover its graphs themselves.
 */
public class version4Test {

  static version4 sketch;

  @BeforeClass
  public static void startSketch() throws Exception {
    sketch = new version4();
    PApplet.runSketch(new String[] { "version4" }, sketch);
    // frameCount counts from 1 once setup() has returned.
    for (int i=0; i<200 && sketch.frameCount == 0; i++)
      Thread.sleep(100);
    sketch.noLoop();
    Thread.sleep(200);
  }

  @Test
  public void startBuildsBothGraphsFromTheDataFile() {
    version4.Note[] top = sketch.graphs[0].notes;
    version4.Note[] bottom = sketch.graphs[1].notes;
    assertEquals(14, top.length);
    assertEquals(top.length, bottom.length);
    for (int i=0; i<top.length; i++) {
      assertEquals(19, top[i].programNumber);
      assertEquals(54, bottom[i].programNumber);
      assertEquals(top[i].noteNumber, bottom[i].noteNumber);
    }
  }

  @Test
  public void parseTurnsEventsIntoNotes() throws Exception {
    // At 500 ticks a quarter and the default 120 bpm, one tick is one millisecond.
    version4.Note[] notes = music(new int[][] {
      {0, ShortMessage.PROGRAM_CHANGE, 0, 5},
      {0, ShortMessage.NOTE_ON, 0, 60}, {1000, ShortMessage.NOTE_OFF, 0, 60},
      {1000, ShortMessage.NOTE_ON, 0, 60},  // contiguous with the first: joined
      {1500, ShortMessage.NOTE_ON, 0, 62},  // ends the note before it
      {2000, ShortMessage.NOTE_ON, 0, 64}, {2000, ShortMessage.NOTE_ON, 0, 65},  // 64 is empty
      {3000, ShortMessage.NOTE_OFF, 0, 65},
      {3500, ShortMessage.NOTE_ON, 0, 65},  // after a rest: the note before keeps its end
      {4000, ShortMessage.NOTE_ON, 0, 65, 0},  // velocity 0 ends a note like NOTE_OFF
      {4500, ShortMessage.NOTE_ON, 0, 67}, {5000, ShortMessage.NOTE_OFF, 0, 67}
    }).parse();
    assertEquals(5, notes.length);
    assertNote(notes[0], 60, 0, 1500);
    assertNote(notes[1], 62, 1500, 2000);
    assertNote(notes[2], 65, 2000, 3000);
    assertEquals(5, notes[2].programNumber);
    assertNote(notes[3], 65, 3500, 4000);
    assertNote(notes[4], 67, 4500, 5000);
  }

  @Test
  public void sortIntoNoteSetsGroupsByChannelInOrderOfFirstAppearance() throws Exception {
    version4.Music music = music(new int[][] {
      {0, ShortMessage.NOTE_ON, 1, 70}, {100, ShortMessage.NOTE_OFF, 1, 70},
      {100, ShortMessage.NOTE_ON, 0, 60}, {200, ShortMessage.NOTE_OFF, 0, 60},
      {200, ShortMessage.NOTE_ON, 1, 72}, {300, ShortMessage.NOTE_OFF, 1, 72}
    });
    version4.NoteSet[] sets = music.sortIntoNoteSets(music.parse());
    assertEquals(2, sets.length);
    assertEquals(1, sets[0].channel);
    assertEquals(2, sets[0].notes.size());
    assertEquals(0, sets[1].channel);
    assertEquals(1, sets[1].notes.size());
  }

  @Test
  public void hoverPlaysTheBarUnderTheMouseAndStopsThePreviousOne() {
    for (int g=0; g<2; g++) {
      version4.Graph graph = sketch.graphs[g];
      ArrayList sent = record(graph);
      version4.Note first = graph.notes[0];
      version4.Note second = graph.notes[1];
      hover(graph, first);
      hover(graph, first);
      assertEquals("[192 " + first.programNumber + ", 144 " + first.noteNumber + "]", sent.toString());
      sent.clear();
      hover(graph, second);
      assertEquals("[128 " + first.noteNumber + ", 192 " + second.programNumber + ", 144 " + second.noteNumber + "]",
        sent.toString());
      assertSame(second, graph.currentNote);
    }
  }

  @Test
  public void drawShowsEachBarAtItsTimeAndPitchAndScrolls() {
    record(sketch.graphs[0]);
    record(sketch.graphs[1]);
    sketch.background(127);
    sketch.draw();
    assertEquals(1, sketch.graphs[0].offsetX);
    assertEquals(1, sketch.graphs[1].offsetX);
    // Pitches 60..67 give 31 px a level: the first bar (62, x 0..24) is 93 px tall, the second
    // (64, from x 24) 155 px. Top bars are light, bottom bars dark and drawn up from y 500.
    assertTrue(brightness(12, 50) > brightness(12, 120) + 30);
    assertTrue(brightness(36, 120) > brightness(12, 120) + 30);
    assertTrue(brightness(12, 450) < brightness(12, 380) - 30);
    assertTrue(brightness(36, 380) < brightness(12, 380) - 30);
  }

  static float brightness(int x, int y) {
    return sketch.brightness(sketch.get(x, y));
  }

  @Test
  public void barsStayWithinTheirGraph() {
    version4.Graph graph = sketch.graphs[0];
    for (int i=0; i<graph.notes.length; i++) {
      int noteHeight = graph.getNoteHeight(graph.notes[i]);
      assertTrue(noteHeight > 0 && noteHeight <= graph.height);
    }
    version4.Graph onePitch = sketch.new Graph(new version4.Note[] { graph.notes[0] }, 250, 0, 0);
    assertEquals(250, onePitch.getNoteHeight(graph.notes[0]));
  }

  @Test
  public void shutdownSilencesTheNotePlaying() {
    version4.Graph graph = sketch.graphs[1];
    ArrayList sent = record(graph);
    hover(graph, graph.notes[2]);
    sent.clear();
    sketch.dispose();
    assertEquals("[128 " + graph.notes[2].noteNumber + "]", sent.toString());
  }

  /** Holds the graph still at its start and records what it sends instead of playing it. */
  static ArrayList record(version4.Graph graph) {
    final ArrayList sent = new ArrayList();
    graph.offsetX = 0;
    graph.currentNote = null;
    graph.receiver = new Receiver() {
      public void send(MidiMessage message, long timeStamp) {
        ShortMessage shortMessage = (ShortMessage)message;
        sent.add(shortMessage.getCommand() + " " + shortMessage.getData1());
      }
      public void close() {
      }
    };
    return sent;
  }

  /** Moves the mouse to the middle of the note's bar, in window coordinates. */
  static void hover(version4.Graph graph, version4.Note note) {
    int y = (graph.verticalOrientation == 1 ? 0 : graph.height) + graph.offsetY;
    graph.mouseMoved(graph.getNoteX(note, 0) + graph.getNoteWidth(note)/2, y + graph.getNoteHeight(note)/2);
  }

  static void assertNote(version4.Note note, int noteNumber, long startTime, long endTime) {
    assertEquals(noteNumber, note.noteNumber);
    assertEquals(startTime, note.startTime);
    assertEquals(endTime, note.endTime);
  }

  /** Writes one track of events {tick, command, channel, data1[, velocity]} to a MIDI file and loads it. */
  static version4.Music music(int[][] events) throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 500);
    Track track = sequence.createTrack();
    for (int i=0; i<events.length; i++) {
      int[] e = events[i];
      int velocity = e[1] == ShortMessage.PROGRAM_CHANGE ? 0 : e.length > 4 ? e[4] : 64;
      track.add(new MidiEvent(new ShortMessage(e[1], e[2], e[3], velocity), e[0]));
    }
    File file = File.createTempFile("test", ".mid");
    file.deleteOnExit();
    MidiSystem.write(sequence, 0, file);
    return sketch.new Music(file.getAbsolutePath());
  }
}
