/*
 * Holds an artist, a title and a confidence score.
 */
package family.tv.musicvision

data class ParsedSong(val artist:String,val title:String,val confidence:Float)
