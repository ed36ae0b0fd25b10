/*
 * JNA binding to the native Hunspell C API. Hunspell_create returns the handle that every other
 * call takes, and Hunspell_destroy releases it. Hunspell_stem and Hunspell_suggest fill a string
 * list through the reference and return its count, which Hunspell_free_list then releases.
 */
package com.calralia.office.spellcheck.impl.hunspell;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface HunspellLibrary extends Library {

    Pointer Hunspell_create(String affpath, String dpath);
    void Hunspell_destroy(Pointer hunspell);
    String Hunspell_get_dic_encoding(Pointer hunspell);
    int Hunspell_spell(Pointer hunspell, byte[] word);
    int Hunspell_stem(Pointer hunspell, PointerByReference slst, byte[] word);
    int Hunspell_suggest(Pointer hunspell, PointerByReference slst, byte[] word);
    void Hunspell_free_list(Pointer hunspell, PointerByReference slst, int n);

}
