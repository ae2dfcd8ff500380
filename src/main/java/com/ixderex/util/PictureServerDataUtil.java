/*
 * Holds the print box ids, picture URLs and gallery category ids and names in static lists shared
 * by every instance. Getters return the stored list itself, and setters swap in the caller's list.
 */
package com.ixderex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists read from the picture server: print box ids, picture URLs and the gallery's categories.
 * Static like ParmUtil, so every screen sees the same lists.
 */
public class PictureServerDataUtil {
    private static List<String> printIdList = new ArrayList<String>();
    private static List<String> selectIdUrlList = new ArrayList<String>();
    private static List<Integer> tkImageIdList = new ArrayList<Integer>();
    private static List<String> tkImageNameList = new ArrayList<String>();
    private static List<String> tkImageEnNameList = new ArrayList<String>();

    public List<String> getPrintIdList() { return printIdList; }
    /**
     * The caller's list is stored, not copied, so later edits to it show up here, and lists
     * fetched before a set keep pointing at the old contents.
     */
    public void setPrintIdList(List<String> list) { printIdList = list; }
    public List<String> getSelectIdUrlList() { return selectIdUrlList; }
    public void setSelectIdUrlList(List<String> list) { selectIdUrlList = list; }
    public List<Integer> getTkImageIdList() { return tkImageIdList; }
    public void setTkImageIdList(List<Integer> list) { tkImageIdList = list; }
    public List<String> getTkImageNameList() { return tkImageNameList; }
    public void setTkImageNameList(List<String> list) { tkImageNameList = list; }
    public List<String> getTkImageEnNameList() { return tkImageEnNameList; }
    public void setTkImageEnNameList(List<String> list) { tkImageEnNameList = list; }
}
