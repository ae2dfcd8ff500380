// Stand-in for AndroidAutoSize's CustomAdapt: a screen tells the library which side and design size to scale by.
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    boolean isBaseOnWidth();

    float getSizeInDp();
}
