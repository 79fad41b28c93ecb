package com.elvivik.musicvk;

/**
 * One row of a list: the shown name, the track's link (a url or a local file) and its picture url,
 * which may be "".
 */
public class SubjectData {
    String SubjectName;
    String Link;
    String Image;

    public SubjectData(String subjectName, String link, String image) {
        SubjectName = subjectName;
        Link = link;
        Image = image;
    }
}
