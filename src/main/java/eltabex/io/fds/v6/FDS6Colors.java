/*
 * Maps FDS colour names to java.awt.Color and back, using a flat table loaded once when the class
 * initializes. The static block splits the table into a name-to-colour map and an RGB-to-name map.
 * After that, getColor and getName only read these two maps, and nothing changes them.
 */
package eltabex.io.fds.v6;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The named colours that FDS accepts in COLOR fields (the X11 colour names, upper case).
 */
public class FDS6Colors
{
   /**
    * A flat list in groups of four: a name, then its red, green and blue from 0 to 255. The loader
    * steps by four, so one missing or extra number shifts every later entry and makes a cast in
    * the static block fail when the class loads.
    */
   private static final Object[] TABLE = {
      "ALICE BLUE",240,248,255,
      "ANTIQUE WHITE",250,235,215,
      "AQUAMARINE",127,255,212,
      "AZURE",240,255,255,
      "BEIGE",245,245,220,
      "BISQUE",255,228,196,
      "BLACK",0,0,0,
      "BLANCHED ALMOND",255,235,205,
      "BLUE",0,0,255,
      "BLUE VIOLET",138,43,226,
      "BROWN",165,42,42,
      "BURLYWOOD",222,184,135,
      "CADET BLUE",95,158,160,
      "CHARTREUSE",127,255,0,
      "CHOCOLATE",210,105,30,
      "CORAL",255,127,80,
      "CORNFLOWER BLUE",100,149,237,
      "CORNSILK",255,248,220,
      "CYAN",0,255,255,
      "DARK BLUE",0,0,139,
      "DARK CYAN",0,139,139,
      "DARK GOLDENROD",184,134,11,
      "DARK GRAY",169,169,169,
      "DARK GREEN",0,100,0,
      "DARK KHAKI",189,183,107,
      "DARK MAGENTA",139,0,139,
      "DARK OLIVE GREEN",85,107,47,
      "DARK ORANGE",255,140,0,
      "DARK ORCHID",153,50,204,
      "DARK RED",139,0,0,
      "DARK SALMON",233,150,122,
      "DARK SEA GREEN",143,188,143,
      "DARK SLATE BLUE",72,61,139,
      "DARK SLATE GRAY",47,79,79,
      "DARK TURQUOISE",0,206,209,
      "DARK VIOLET",148,0,211,
      "DEEP PINK",255,20,147,
      "DEEP SKY BLUE",0,191,255,
      "DIM GRAY",105,105,105,
      "DODGER BLUE",30,144,255,
      "FIREBRICK",178,34,34,
      "FLORAL WHITE",255,250,240,
      "FOREST GREEN",34,139,34,
      "GAINSBORO",220,220,220,
      "GHOST WHITE",248,248,255,
      "GOLD",255,215,0,
      "GOLDENROD",218,165,32,
      "GRAY",190,190,190,
      "GREEN",0,255,0,
      "GREEN YELLOW",173,255,47,
      "HONEYDEW",240,255,240,
      "HOT PINK",255,105,180,
      "INDIAN RED",205,92,92,
      "IVORY",255,255,240,
      "KHAKI",240,230,140,
      "LAVENDER",230,230,250,
      "LAVENDER BLUSH",255,240,245,
      "LAWN GREEN",124,252,0,
      "LEMON CHIFFON",255,250,205,
      "LIGHT BLUE",173,216,230,
      "LIGHT CORAL",240,128,128,
      "LIGHT CYAN",224,255,255,
      "LIGHT GOLDENROD",238,221,130,
      "LIGHT GOLDENROD YELLOW",250,250,210,
      "LIGHT GRAY",211,211,211,
      "LIGHT GREEN",144,238,144,
      "LIGHT PINK",255,182,193,
      "LIGHT SALMON",255,160,122,
      "LIGHT SEA GREEN",32,178,170,
      "LIGHT SKY BLUE",135,206,250,
      "LIGHT SLATE BLUE",132,112,255,
      "LIGHT SLATE GRAY",119,136,153,
      "LIGHT STEEL BLUE",176,196,222,
      "LIGHT YELLOW",255,255,224,
      "LIME GREEN",50,205,50,
      "LINEN",250,240,230,
      "MAGENTA",255,0,255,
      "MAROON",176,48,96,
      "MEDIUM AQUAMARINE",102,205,170,
      "MEDIUM BLUE",0,0,205,
      "MEDIUM ORCHID",186,85,211,
      "MEDIUM PURPLE",147,112,219,
      "MEDIUM SEA GREEN",60,179,113,
      "MEDIUM SLATE BLUE",123,104,238,
      "MEDIUM SPRING GREEN",0,250,154,
      "MEDIUM TURQUOISE",72,209,204,
      "MEDIUM VIOLET RED",199,21,133,
      "MIDNIGHT BLUE",25,25,112,
      "MINT CREAM",245,255,250,
      "MISTY ROSE",255,228,225,
      "MOCCASIN",255,228,181,
      "NAVAJO WHITE",255,222,173,
      "NAVY",0,0,128,
      "NAVY BLUE",0,0,128,
      "OLD LACE",253,245,230,
      "OLIVE DRAB",107,142,35,
      "ORANGE",255,165,0,
      "ORANGE RED",255,69,0,
      "ORCHID",218,112,214,
      "PALE GOLDENROD",238,232,170,
      "PALE GREEN",152,251,152,
      "PALE TURQUOISE",175,238,238,
      "PALE VIOLET RED",219,112,147,
      "PAPAYA WHIP",255,239,213,
      "PEACH PUFF",255,218,185,
      "PERU",205,133,63,
      "PINK",255,192,203,
      "PLUM",221,160,221,
      "POWDER BLUE",176,224,230,
      "PURPLE",160,32,240,
      "RED",255,0,0,
      "ROSY BROWN",188,143,143,
      "ROYAL BLUE",65,105,225,
      "SADDLE BROWN",139,69,19,
      "SALMON",250,128,114,
      "SANDY BROWN",244,164,96,
      "SEA GREEN",46,139,87,
      "SEASHELL",255,245,238,
      "SIENNA",160,82,45,
      "SKY BLUE",135,206,235,
      "SLATE BLUE",106,90,205,
      "SLATE GRAY",112,128,144,
      "SNOW",255,250,250,
      "SPRING GREEN",0,255,127,
      "STEEL BLUE",70,130,180,
      "TAN",210,180,140,
      "THISTLE",216,191,216,
      "TOMATO",255,99,71,
      "TURQUOISE",64,224,208,
      "VIOLET",238,130,238,
      "VIOLET RED",208,32,144,
      "WHEAT",245,222,179,
      "WHITE",255,255,255,
      "WHITE SMOKE",245,245,245,
      "YELLOW",255,255,0,
      "YELLOW GREEN",154,205,50
   };

   /**
    * Keyed by the upper-case names exactly as in the table, in table order.
    */
   private static final Map<String, Color> s_byName = new LinkedHashMap<>();
   /**
    * Keyed by the 24-bit RGB with alpha masked off, so colours that differ only in transparency
    * find the same name.
    */
   private static final Map<Integer, String> s_byRGB = new HashMap<>();

   static {
      // k lands on each name, and k+1 to k+3 hold that name's red, green and blue.
      for (int k = 0; k < TABLE.length; k += 4) {
         String name = (String) TABLE[k];
         Color c = new Color((Integer) TABLE[k + 1], (Integer) TABLE[k + 2], (Integer) TABLE[k + 3]);
         s_byName.put(name, c);
         // putIfAbsent keeps the first name for a repeated RGB: NAVY and NAVY BLUE are both
         // 0,0,128, and NAVY, listed first, is the name getName returns.
         s_byRGB.putIfAbsent(c.getRGB() & 0xFFFFFF, name);
      }
   }

   /** The colour of an FDS colour name (any case), or null if FDS doesn't know it. */
   public static Color getColor(String name) {
      // Trims the name and upper-cases it in the root locale before the lookup, so " light blue "
      // finds LIGHT BLUE whatever the default locale's case rules are.
      return (name == null) ? null : s_byName.get(name.trim().toUpperCase(Locale.ROOT));
   }

   /** The FDS name of a colour with exactly these red, green and blue values, or null. */
   public static String getName(Color color) {
      // Masking drops alpha, so a half-transparent 0,0,128 still gives NAVY. A colour one step off
      // every table entry gives null, because no nearest match is searched.
      return (color == null) ? null : s_byRGB.get(color.getRGB() & 0xFFFFFF);
   }
}
