/*
 * Declares an empty class with no fields or methods of its own.
 */
package sg.talvetec.iot.busybox;

public class EmptyResponseBean {

}
