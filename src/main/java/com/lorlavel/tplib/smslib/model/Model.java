package com.lorlavel.tplib.smslib.model;

/**
 * Base of the slideshow models: the slideshow, its slides, their media and layout.
 */
public class Model {
}
