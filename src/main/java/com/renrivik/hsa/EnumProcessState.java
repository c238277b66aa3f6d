/*
 * Lists the download and unzip phases, each with start, progress, end and error states.
 */
package com.renrivik.hsa;

enum EnumProcessState{
    Download_Start,
    Download_Update,
    Download_End,
    Download_Error,
    Unzip_Start,
    Unzip_Update,
    Unzip_End,
    Unzip_Error,
}
