package ru.mail.mrgservice;

import java.util.ArrayList;

/** Stand-in for the MRGS SDK's list. */
public class MRGSList extends ArrayList<Object> {
}
