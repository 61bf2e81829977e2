#!/usr/bin/env python3
"""Writes the game's resource files next to this script: i, l, p, g0..g8, s, b0..b3.

The game opens them with getResourceAsStream("/" + name). Layouts follow the loaders in
MainCanvas (loadTables, loadStrings, loadSoundGroup, loadPalettes, decodeSprite,
loadBlockBytes/loadBlockInts). Art and sound are blank placeholders: plain one-colour
rectangles and one-note MIDI files.

Run: python3 src/main/resources/make_resources.py
"""
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------- palette "p"
# One palette. Entry 0 is transparent; entries 1.. are stored as RGB565.
PALETTE = [
    0xFFFFFF,  # 1 white
    0x101010,  # 2 black
    0xD02828,  # 3 red
    0x287840,  # 4 green
    0x3060C0,  # 5 blue
    0xF0C020,  # 6 yellow
    0x8890A0,  # 7 grey
    0x885830,  # 8 brown
    0xA8D0F0,  # 9 ice blue
]
WHITE, BLACK, RED, GREEN, BLUE, YELLOW, GREY, BROWN, ICE = range(1, 10)

# ---------------------------------------------------------------- sprites "g0".."g8"
# Transform codes: 1 rot 90 cw, 2 rot 180, 3 rot 90 ccw, 4 mirror left-right, 5 mirror
# top-bottom, 6 transpose, 7 anti-transpose. A frame with n transforms uses n + 1 image slots.
# Slopes of the ski-jump piece types 0-12 (8192 = 45 degrees); also written to b2.
JUMP_SLOPES = [1024, 7000, 5000, 4600, 4600, 3000, 1000, 2000, 4500, 4500, 3500, 2000, 0]

# (first frame, count, width, height, colour, transforms)  what
FRAMES = [
    # g0: event 1, biathlon
    (0, 5, 20, 34, RED, ()),      # 0-4 skier strides (runner frames)
    (5, 1, 20, 34, RED, ()),      # 5 skier standing at a shooting stop
    (6, 1, 48, 2, BLACK, ()),     # 6 ski
    (7, 1, 8, 6, YELLOW, ()),     # 7 shot flash
    (8, 9, 6, 8, WHITE, ()),      # 8-16 number 1-9 on a target
    (17, 1, 8, 8, RED, ()),       # 17 miss mark
    (18, 1, 16, 16, BLACK, ()),   # 18 target
    (19, 1, 10, 10, YELLOW, ()),  # 19 target hit
    (20, 3, 16, 6, GREY, ()),     # 20-22 target plate, open / falling / down
    (23, 2, 4, 4, GREY, ()),      # 23-24 not drawn
    (25, 2, 3, 3, YELLOW, ()),    # 25-26 inner sparks
    (27, 1, 2, 2, YELLOW, ()),    # 27 outer spark
    (28, 1, 12, 24, BLUE, ()),    # 28 shooting-stop sign
    (29, 1, 20, 8, BLUE, ()),     # 29 left marker, open
    (30, 1, 20, 8, GREEN, ()),    # 30 right marker, open
    (31, 1, 12, 6, BLUE, ()),     # 31 left marker top
    (32, 1, 12, 6, GREEN, ()),    # 32 right marker top
    (33, 1, 20, 8, GREY, ()),     # 33 marker missed
    (34, 1, 20, 8, ICE, ()),      # 34 left marker hit / next
    (35, 1, 20, 8, YELLOW, ()),   # 35 right marker hit / next
    # g1: loaded at start
    (36, 1, 94, 17, ICE, ()),     # 36 far hills (94 px tiles)
    (37, 1, 66, 12, GREY, ()),    # 37 near hills (66 px tiles)
    (38, 1, 96, 18, BROWN, ()),   # 38 fence (96 px tiles)
    (39, 1, 48, 14, RED, ()),     # 39 crowd
    (40, 1, 48, 14, BLUE, ()),    # 40 crowd, cheering
    (41, 1, 7, 11, WHITE, (4,)),  # 41 arrow, score category switch
    (42, 1, 4, 7, GREY, ()),      # 42 digit cell / '*'
    (43, 10, 4, 7, WHITE, ()),    # 43-52 digits 0-9
    (53, 1, 1, 7, WHITE, ()),     # 53 '.'
    (54, 1, 1, 7, WHITE, ()),     # 54 ':'
    (55, 1, 5, 7, WHITE, ()),     # 55 'm'
    (56, 1, 176, 37, BLUE, ()),   # 56 title logo
    (57, 1, 176, 37, RED, ()),    # 57 logo event 1
    (58, 1, 176, 37, GREEN, ()),  # 58 logo event 2
    (59, 1, 176, 37, BROWN, ()),  # 59 logo event 3
    (60, 1, 176, 37, GREY, ()),   # 60 logo event 4
    (61, 1, 2, 2, ICE, ()),       # 61 snow particle, small
    (62, 1, 4, 4, ICE, ()),       # 62 snow particle, middle
    (63, 1, 6, 6, ICE, ()),       # 63 snow particle, large
    (64, 2, 2, 2, WHITE, ()),     # 64-65 snowflakes, slow
    (66, 1, 3, 3, WHITE, ()),     # 66 snowflake
    (67, 1, 4, 4, WHITE, ()),     # 67 snowflake, fast
    (68, 1, 24, 24, YELLOW, ()),  # 68 sun
    (69, 1, 5, 5, YELLOW, ()),    # 69 sun sparkle, small
    (70, 1, 9, 9, YELLOW, ()),    # 70 sun sparkle, middle
    (71, 1, 13, 13, YELLOW, ()),  # 71 sun sparkle, large
    # g2: events 2 and 4
    (72, 1, 12, 18, GREEN, ()),   # 72 tree, size 2 of 5
    (73, 1, 22, 32, GREEN, ()),   # 73 tree, size 4 of 5
    # g3: intro
    (74, 1, 100, 40, BLUE, ()),   # 74 first intro picture
    (75, 1, 64, 125, BROWN, ()),  # 75 second intro picture (stands on the ground)
    # g4: event 3, ski jump; 76-88 are added from JUMP_SLOPES below
    (89, 6, 14, 20, RED, ()),     # 89-94 jumper: in-run, crouch, lean back / balanced / forward, landing
    (95, 1, 18, 18, RED, (1, 2, 3)),  # 95 jumper fallen (square: rotated while tumbling)
    (96, 1, 14, 20, RED, ()),     # 96 jumper landed
    (97, 1, 14, 20, RED, ()),     # 97 jumper set to land
    (98, 6, 8, 16, BLUE, ()),     # 98-103 flags beside the out-run
    (104, 1, 16, 3, GREY, ()),    # 104 shadow
    (105, 1, 6, 12, BROWN, ()),   # 105 start bar
    (106, 5, 18, 13, WHITE, ()),  # 106-110 judges 1-5
    (111, 1, 67, 21, GREY, ()),   # 111 power bar, empty
    (112, 1, 67, 21, YELLOW, ()), # 112 power bar, full (clipped to the power)
    (113, 1, 12, 12, GREEN, ()),  # 113 "press fire" sign
    (114, 1, 9, 9, RED, ()),      # 114 balance arrow, left
    (115, 1, 9, 9, RED, ()),      # 115 balance arrow, right
    # g5: event 2, slalom
    (116, 2, 24, 56, RED, (4,)),  # 116-117 skier turning, balanced turn
    (118, 1, 24, 56, RED, ()),    # 118 skier straight
    (119, 2, 24, 56, RED, (4,)),  # 119-120 skier tucked, turning
    (121, 1, 24, 56, RED, ()),    # 121 skier tucked, straight
    (122, 1, 16, 16, GREY, (4,)), # 122 gate sign, blank
    (123, 1, 16, 16, RED, (4,)),  # 123 gate sign, missed
    (124, 1, 16, 16, GREEN, (4,)),  # 124 gate sign, passed
    # g6: every event
    (125, 1, 8, 12, GREEN, ()),   # 125 tree, size 1 of 5
    (126, 1, 16, 24, GREEN, ()),  # 126 tree, size 3 of 5
    (127, 1, 30, 44, GREEN, ()),  # 127 tree, size 5 of 5
    (128, 1, 16, 14, WHITE, ()),  # 128 clock icon
    # g7: event 4, bobsleigh
    (129, 1, 22, 22, RED, (1, 6, 4)),  # 129 bob straight (square: turned over when it flies)
    (130, 4, 22, 22, RED, (4,)),  # 130-133 bob sliding up the wall, steps 1-4
    (134, 4, 32, 10, ICE, ()),    # 134-137 right wall stripes, light band
    (138, 4, 32, 10, BLUE, ()),   # 138-141 right wall stripes, dark band
    (142, 4, 32, 10, ICE, ()),    # 142-145 left wall stripes, light band
    (146, 4, 32, 10, BLUE, ()),   # 146-149 left wall stripes, dark band
    (150, 1, 11, 11, BLACK, ()),  # 150 frame around the slide indicator (hollow, see below)
    # g8: podium
    (151, 1, 24, 24, BROWN, ()),  # 151 bronze medal
    (152, 1, 24, 24, GREY, ()),   # 152 silver medal
    (153, 1, 24, 24, YELLOW, ()), # 153 gold medal
]
# 76-88: ski-jump ground piece per type, 32 wide, as deep as its drop plus 8.
for t, slope in enumerate(JUMP_SLOPES):
    FRAMES.append((76 + t, 1, 32, (slope * 32 >> 13) + 8, GREY, ()))
HOLLOW = {150}  # frames drawn as an outline with a transparent middle

# Sprite groups: (first frame, frame count) of g0..g8.
GROUPS = [(0, 36), (36, 36), (72, 2), (74, 2), (76, 40), (116, 9), (125, 4), (129, 22), (151, 3)]


def frame_bytes(w, h, colour, transforms, hollow):
    """u16 width, u16 height, u8 palette, w*h pixels, u8 transform count, codes."""
    if hollow:
        pixels = bytes(colour if x in (0, w - 1) or y in (0, h - 1) else 0
                       for y in range(h) for x in range(w))
    else:
        pixels = bytes([colour]) * (w * h)
    return struct.pack(">HHB", w, h, 0) + pixels + bytes([len(transforms)]) + bytes(transforms)


# ---------------------------------------------------------------- keys (shortTable 0-43)
# MIDP key code + 50.
UP, DOWN, LEFT, RIGHT, FIRE, SOFT_L, SOFT_R, CLEAR = 49, 48, 47, 46, 45, 44, 43, 42
POUND = 85


def NUM(d):
    return 98 + d


KEYS = [
    UP, NUM(2),                          # 0-1   131072 menu / dialog / name list up
    DOWN, NUM(8),                        # 2-3   131074 down
    FIRE, SOFT_L, NUM(5), FIRE,          # 4-7   262148 select, dialog yes, edit name
    SOFT_R, CLEAR,                       # 8-9   not read
    FIRE, SOFT_L, NUM(5), NUM(0), POUND,  # 10-14 327690 leave splash, start, results, skip
    RIGHT, NUM(6),                       # 15-16 131087 menu right (meter, name list)
    LEFT, NUM(4),                        # 17-18 131089 menu left
    SOFT_R, CLEAR,                       # 19-20 131091 delete a character
    RIGHT, NUM(6),                       # 21-22 131093 game right, next score table
    LEFT, NUM(4),                        # 23-24 131095 game left, previous score table
    UP, NUM(2),                          # 25-26 131097 scroll up
    DOWN, NUM(8),                        # 27-28 131099 scroll down
    SOFT_L, FIRE, NUM(5),                # 29-31 196637 in-game select, result tables
    SOFT_R, CLEAR,                       # 32-33 131104 in-game back -> pause menu
    FIRE, NUM(5),                        # 34-35 131106 ski-jump action
    UP, NUM(2), LEFT, NUM(4),            # 36-39 262180 ski-jump lean -32
    DOWN, NUM(8), RIGHT, NUM(6),         # 40-43 262184 ski-jump lean +32
]

# ---------------------------------------------------------------- texts "l"
SECTIONS = [0, 20, 70, 90, 92]  # section k = labels[SECTIONS[k]] .. labels[SECTIONS[k+1]-1]

ABOUT = (
    "Four winter events for one to eight players: biathlon, slalom, ski jump and bobsleigh.\n\n"
    "Championship: every player takes part in all four events, one after another. Each result "
    "earns points, the standings are shown after every event, and with three or more players "
    "the best three climb the podium at the end. The championship is saved after every turn: "
    "choose Continue under Play to go on with it later.\n\n"
    "Single event: one event for one to eight players.\n\n"
    "Practice: one player trains any event. After a run, F1 starts it again and F2 ends it.\n\n"
    "The best results of each event and of the championship are kept in the high scores.\n\n"
    "Art and sound in this build are placeholders.")

CONTROLS = (
    "Return is fire. F1 and F2 are the left and right soft keys.\n\n"
    "Menus\n"
    "Up, Down (2, 8): choose\n"
    "Return, F1 (5): select\n"
    "Left, Right (4, 6): change a setting\n"
    "F2: back\n\n"
    "Player names\n"
    "Up, Down: choose a row\n"
    "Left, Right on the Players row: how many play\n"
    "Return: edit the chosen name, then type with the digit keys: press a key again quickly "
    "for its next letter. F2 or BackSpace deletes a letter, Return ends the name.\n"
    "Choose Start at the top to begin.\n\n"
    "Events\n"
    "Return, F1 (5): go on, start\n"
    "F2, BackSpace: pause menu\n"
    "Up, Down: scroll long texts\n\n"
    "High scores\n"
    "Left, Right (4, 6): choose a table\n"
    "Up, Down (2, 8): scroll")

HELP_BIATHLON = (
    "Ski by pressing Left (or 4) and Right (or 6) as the markers on the track reach your skier: "
    "Left for a left marker, Right for a right one. The first press sets you off, every good "
    "press makes you faster, and a wrong press or a marker you let pass slows you down.\n\n"
    "At each of the three shooting stops the five targets show a number from 1 to 9. Press "
    "that digit key for each target in turn. Every miss adds 5 seconds to your time.\n\n"
    "The fastest time wins.")

HELP_SLALOM = (
    "Steer with Left and Right (or 4 and 6). Pass every gate between its two flags: each "
    "missed gate adds 5 seconds to your time.\n\n"
    "Hard turns cost speed, so steer early and smoothly, and keep away from the edges of the "
    "course, where you slow down a lot.\n\n"
    "At the banners you see your split time against the best one so far. The fastest time "
    "wins.")

HELP_SKIJUMP = (
    "On the in-run, press Return (or 5) to start the power bar and press it again to lock the "
    "power. The bar sinks until you leave the table, so lock it high and late.\n\n"
    "In the air keep the jumper balanced with Up and Down (or Left and Right, 2 and 8, 4 and 6). "
    "A red frame means you lean too far and lose distance and style.\n\n"
    "Just before touching down, press Return while balanced to land: a green sign shows the "
    "moment. Without it you fall. Distance and style give the points of each of your two "
    "jumps.")

HELP_BOB = (
    "Steer with Left and Right (or 4 and 6) to keep the bob low in the ice channel. In the "
    "curves the bob climbs the wall: steer against it.\n\n"
    "The small square turns from green to yellow to red as the bob slides. At red, with a red "
    "frame around the screen, the bob skids and slows down, and it can fly out of the "
    "channel.\n\n"
    "At the banners you see your split time. The fastest time wins.")

LABELS = {
    # section 0: menus
    0: "Continue",             # item 0
    1: "Championship",         # item 15
    2: "v1.0",                 # appended to the about text
    3: "Single event",         # item 16, header of the event choice
    4: "Practice",             # item 17
    5: "High scores",          # item 2
    6: "Options",              # item 3
    7: "Help",                 # item 4
    8: "About",                # item 6
    9: "Players: %1",          # name entry, count row
    10: "Exit",                # item 5
    11: "Reset high scores",   # item 7
    12: "Sound",               # item 8, volume meter
    13: "Start",               # item 18, top row of the name entry
    14: "Controls",            # item 23
    15: ABOUT,                 # about page
    16: CONTROLS,              # controls page
    17: "Resume",              # item 10
    18: "OK",                  # soft key while editing a name
    19: "Delete",              # soft key while editing a name
    # section 1: loaded at start
    20: "Quit event",          # item 11
    21: "Yes",
    22: "No",
    23: "%1?",                 # confirmation: item label + "?"
    24: "Select",
    25: "Back",
    26: "Change",
    27: "Exit",                # right soft key of the main menu
    28: "Back",                # right soft key of the pause menu
    29: "On",
    30: "Off",
    31: "Paused",              # header, pause menu
    32: "Play",                # item 1, header of the play menu
    33: "Main menu",           # header, main menu
    39: "%1.\n%2\n%3 pts",     # podium: place, name, points
    40: "Menu",
    42: "Record",
    43: "New record!",
    44: "Loading",
    45: "Continue",
    49: "Championship",        # overall table
    50: "Biathlon",            # event 1
    51: "Slalom",              # event 2
    52: "Ski jump",            # event 3
    53: "Bobsleigh",           # event 4
    56: HELP_BIATHLON,         # instructions, event 1
    57: HELP_SLALOM,           # instructions, event 2
    58: HELP_SKIJUMP,          # instructions, event 3
    59: HELP_BOB,              # instructions, event 4
    60: "Ski and shoot",       # subtitle, event 1
    61: "Race through the gates",  # subtitle, event 2
    62: "Two jumps from the big hill",  # subtitle, event 3
    63: "Race down the ice channel",  # subtitle, event 4
    65: "m",                   # metres (drawn with the digit font: digits . : m * space only)
    66: " pts",
    67: "%1 pts (%2)",         # ski jump: points, best distance
    68: "%1 (%2)",             # ski-jump high score: points, distance
    69: "\x14%1 %2\x15%3\n",   # table row: rank, name, result
    # section 2: loaded when play starts
    70: "\x14%1 %2\x15%3 %4\n",  # event result row: rank, name, result, points
    71: "%1\n%2\n\nRecord: %3\n%5 (%4 pts)",  # event, subtitle, holder, points, time/distance
    72: "Final standings",
    74: "1st jump",
    75: "2nd jump",
    77: "Ready",
    78: "Set",
    79: "Go!",
    84: "Standings",
    85: "Try again?",
    86: "Press fire to start",
    87: "+%1 s",               # time penalty
    88: "Retry",
    89: "Split %1",
    # section 3: loaded on the splash
    90: "Enable sound",        # item 9
    91: "Skip",
}


def utf(s):
    """DataOutputStream.writeUTF for plain ASCII text."""
    assert all(0 < ord(c) < 128 for c in s), s
    return struct.pack(">H", len(s)) + s.encode("ascii")


# ---------------------------------------------------------------- sounds "s"
def midi(note):
    """A format-0 MIDI file playing one quarter note."""
    track = bytes([0, 0x90, note, 64, 96, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def tone(n):
    """Stand-in bytes for a phone tone; the Sound stand-in only keeps them."""
    return b"tone" + bytes([n])


# (type, slot, data)  type 0 none, 1 MIDI, 2 phone tone
SOUNDS = [
    (1, 0, midi(67)),   # 0 podium music (group 0)
    (0, 0, b""),        # 1 none (group 1)
    (0, 0, b""),        # 2 none
    (0, 0, b""),        # 3 none
    (0, 0, b""),        # 4 none
    (1, 1, midi(60)),   # 5 title music
    (1, 2, midi(72)),   # 6 finish (group 2)
    (1, 3, midi(64)),   # 7 event intro
    (1, 4, midi(62)),   # 8 results
    (2, 0, tone(9)),    # 9 gate passed
    (2, 1, tone(10)),   # 10 countdown tick
    (2, 2, tone(11)),   # 11 countdown go
    (2, 3, tone(12)),   # 12 good press
    (2, 4, tone(13)),   # 13 error
    (2, 5, tone(14)),   # 14 split time
    (2, 6, tone(15)),   # 15 crash / missed gate
    (2, 7, tone(16)),   # 16 skid
    (2, 8, tone(17)),   # 17 target hit
    (2, 9, tone(18)),   # 18 target missed
    (2, 10, tone(19)),  # 19 all targets hit
    (2, 11, tone(20)),  # 20 jump start / landing
    (2, 12, tone(21)),  # 21 take-off
]
SOUND_GROUPS = [(0, 1), (1, 5), (6, 16)]  # (first sound, count) of groups 0-2

# ---------------------------------------------------------------- menus (shortTable 249-459)
# phase 0 [0, header, n, item ids...]; phase 1 [1, header, mode, param] (mode 1 text
# labels[param], mode 2 score table param); phase 2 [2, header]; phase 3 [3, header, max names,
# unused, item]. The header label shows during play; elsewhere a logo is drawn.
MENUS = [
    [0, 33, 6, 1, 2, 3, 4, 6, 5],       # 0 main: Play, High scores, Options, Help, About, Exit
    [0, 32, 4, 0, 15, 16, 17],          # 1 play: Continue, Championship, Single event, Practice
    [0, 31, 4, 10, 8, 4, 11],           # 2 pause: Resume, Sound, Help, Quit event
    [1, 8, 1, 15],                      # 3 about page
    [0, 6, 2, 8, 7],                    # 4 options: Sound, Reset high scores
    [0, 7, 5, 23, 24, 25, 26, 27],      # 5 help: Controls, the four events
    [1, 14, 1, 16],                     # 6 controls page
    [2, 5],                             # 7 high scores viewer
    [1, 50, 1, 56],                     # 8 help, event 1
    [1, 51, 1, 57],                     # 9 help, event 2
    [1, 52, 1, 58],                     # 10 help, event 3
    [1, 53, 1, 59],                     # 11 help, event 4
    [1, 49, 2, 0],                      # 12 championship table as text
    [0, 6, 2, 8, 7],                    # 13 options (copy)
    [3, 13, 8, 0, 18],                  # 14 player names, up to 8, then item 18
    [0, 3, 4, 19, 20, 21, 22],          # 15 event choice
]

# (type, value, state, label)  type 1 submenu, 2 command, 3 game command, 4 on/off, 5 meter;
# value 1 on types 2/3 asks "label?" first; state 0 selectable, 1 greyed, 2 hidden
ITEMS = [
    (3, 0, 2, 0),    # 0 Continue (shown once a saved championship exists)
    (1, 1, 0, 32),   # 1 Play -> menu 1
    (1, 7, 0, 5),    # 2 High scores -> menu 7
    (1, 4, 0, 6),    # 3 Options -> menu 4
    (1, 5, 0, 7),    # 4 Help -> menu 5
    (2, 1, 0, 10),   # 5 Exit, confirmed
    (1, 3, 0, 8),    # 6 About -> menu 3
    (2, 1, 0, 11),   # 7 Reset high scores, confirmed
    (5, 0, 0, 12),   # 8 Sound volume meter
    (2, 1, 2, 90),   # 9 Enable sound? (splash dialog)
    (2, 0, 0, 17),   # 10 Resume
    (3, 1, 0, 20),   # 11 Quit event, confirmed
    (2, 0, 2, 25),   # 12 back
    (2, 0, 2, 21),   # 13 yes
    (2, 0, 2, 22),   # 14 no
    (3, 0, 0, 1),    # 15 Championship
    (3, 0, 0, 3),    # 16 Single event
    (3, 0, 0, 4),    # 17 Practice
    (3, 0, 0, 13),   # 18 Start after the names
    (3, 0, 0, 50),   # 19 event 1
    (3, 0, 0, 51),   # 20 event 2
    (3, 0, 0, 52),   # 21 event 3
    (3, 0, 0, 53),   # 22 event 4
    (1, 6, 0, 14),   # 23 Controls -> menu 6
    (1, 8, 0, 50),   # 24 help event 1 -> menu 8
    (1, 9, 0, 51),   # 25 help event 2 -> menu 9
    (1, 10, 0, 52),  # 26 help event 3 -> menu 10
    (1, 11, 0, 53),  # 27 help event 4 -> menu 11
]

# ---------------------------------------------------------------- blocks "b0".."b3"
# b0 bobsleigh: 64 (curve, vertical) pairs; the curve's sign is redrawn every 8 pairs.
B0 = bytes.fromhex("000608061405200528042004100500060006180524041005f005dc04e8050008") * 4
# b1 slalom: gate i at b1[i] * 8 * (+-1 per 8 gates); entries 0, 8, 16, 24 are banners.
B1 = bytes.fromhex("0018e81ce420e02400e020dc24d828d80028d82cd430d03000d42cd030cc34d0")
# b2 ski jump: piece type per segment (the last 6 is the take-off), slope per type,
# then (x, y) of the jumper frame and of the ski lines for poses 89-97.
JUMP_TYPES = bytes.fromhex(
    "0001010102020303030404040505060607070708080808080808080808080808080808080808080808"
    "080808080809090909090909090a0a0a0a0a0a0a0a0b0b0b0b0b0b0b0c0c0c0c0c0c0c0c")
POSE_OFFSETS = [(-7, 0)] * 6 + [(-9, 0)] + [(-7, 0)] * 2   # 89-97 (95 is 18 wide)
SKI_OFFSETS = [(2, -1)] * 9                                 # 89-97
B2 = (JUMP_TYPES + b"".join(struct.pack(">i", s) for s in JUMP_SLOPES)
      + bytes(v & 255 for p in POSE_OFFSETS + SKI_OFFSETS for v in p))
# b3 event 1: 0-5 unused, 6-10 skier x per frame 0-4, 11-50 two poles (x1, y1, x2, y2; y up
# from the snow) per frame, 51-60 the two ski ends per frame.
B3 = bytes([0] * 6 + [0, 1, 2, 1, 0]
           + [16, 20, 8, 0, 24, 20, 16, 0]
           + [18, 19, 6, 1, 26, 19, 14, 1]
           + [20, 18, 2, 3, 28, 18, 10, 3]
           + [22, 19, 30, 6, 30, 19, 38, 6]
           + [20, 20, 34, 2, 28, 20, 42, 2]
           + [48, 49, 50, 46, 52, 43, 46, 50, 43, 52])


# ---------------------------------------------------------------- build
def main():
    files = {}
    frames = sorted(FRAMES)
    assert [f[0] for f in frames] == sorted(set(f[0] for f in frames))
    data, slots, slot = [], [], 0
    for first, count, w, h, colour, transforms in frames:
        for f in range(first, first + count):
            assert f == len(data) and w * h <= 9500
            data.append(frame_bytes(w, h, colour, transforms, f in HOLLOW))
            slots.append(slot)
            slot += 1 + len(transforms)
    assert len(data) == 154 and slot == 172
    for g, (first, count) in enumerate(GROUPS):
        files["g%d" % g] = b"".join(data[first:first + count])
    assert sum(c for _, c in GROUPS) == 154

    files["p"] = bytes([1, len(PALETTE) + 1]) + b"".join(
        struct.pack(">H", (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31))
        for c in PALETTE)

    labels = [LABELS.get(i, "") for i in range(92)]
    text, text_offsets = b"", []
    for k in range(4):
        text_offsets.append(len(text))
        text += b"".join(utf(s) for s in labels[SECTIONS[k]:SECTIONS[k + 1]])
    files["l"] = text

    sound_offsets, pos = [], 0
    for _, _, d in SOUNDS:
        sound_offsets.append(pos)
        pos += len(d)
    files["s"] = b"".join(d for _, _, d in SOUNDS)

    menu_offsets, records = [], []
    for m in MENUS:
        menu_offsets.append(len(records))
        records += m
    assert len(records) == 83 and len(KEYS) == 44 and len(ITEMS) == 28
    shorts = (KEYS + SECTIONS + [c for _, c in GROUPS] + [f for f, _ in GROUPS] + slots
              + [c for _, c in SOUND_GROUPS] + [f for f, _ in SOUND_GROUPS]
              + [s for _, s, _ in SOUNDS] + records + menu_offsets
              + [v for item in ITEMS for v in item])
    ints = text_offsets + [len(d) for d in data] + sound_offsets + [len(d) for _, _, d in SOUNDS]
    assert len(shorts) == 460 and len(ints) == 202
    files["i"] = (bytes(t for t, _, _ in SOUNDS) + struct.pack(">460h", *shorts)
                  + struct.pack(">202i", *ints))
    assert len(files["i"]) == 1750

    files.update(b0=B0, b1=B1, b2=B2, b3=B3)
    assert [len(files[b]) for b in ("b0", "b1", "b2", "b3")] == [128, 32, 165, 61]
    for name, content in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(content)
        print("%-3s %6d bytes" % (name, len(content)))


if __name__ == "__main__":
    main()
