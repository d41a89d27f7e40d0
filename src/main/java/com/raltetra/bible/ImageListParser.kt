/*
 * Reads an XML image list from a file into ImageData entries: each image start tag becomes one
 * entry. Its url is the large attribute, its name the small attribute. It counts as downloaded
 * when a file named after the url's last path segment already exists in filesDir.
 */
package com.raltetra.bible

import android.net.Uri
import android.util.Xml
import java.io.File
import java.io.FileReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ImageListParser {

    companion object {

    fun parseImages(file: File, imgList: ArrayList<ImageData>): ArrayList<ImageData> {

        val xpp = Xml.newPullParser()
        // Opened outside the try, so a missing file throws to the caller and nothing is closed.
        val reader = FileReader(file)

        try {

            xpp.setInput(reader)

            var eventType = xpp.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {

                val tagname = xpp.name


                if (eventType == XmlPullParser.START_TAG) {

                    when (tagname) {

                        "image" -> {

                            // A bad attribute on one image tag is printed and that tag skipped;
                            // parsing goes on with the next event.
                            try {
                                val uri = Uri.parse(xpp.getAttributeValue(null, "large"))

                                val imageFile = File(App.instance.filesDir, uri.lastPathSegment)

                                imgList.add(ImageData(xpp.getAttributeValue(null, "small"),
                                        xpp.getAttributeValue(null, "large"),
                                        imageFile.exists(), false, imageFile)
                                )

                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            } catch (e: XmlPullParserException) {
                                e.printStackTrace()
                            }

                        }

                    }

                }

                eventType = xpp.next()

            }

        } catch (e: XmlPullParserException) {

            e.printStackTrace()

            file.delete()

            App.instance.downloadOnlineXml()

        } finally {
            reader.close()
        }

        return imgList

    }



}
}
