/*
 * Declares a package-private base class holding one static int that is shared across the package
 * and starts at zero.
 */
package com.renretra.messaging;

abstract class AbstractMessage {
    static int controlFlag = 0;
}
