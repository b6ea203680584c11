package sg.talvetec.iot.busybox;

/**
 * One device as returned by the single-device calls (get, add, set detail). It has the same
 * shape as an entry of the device list, so it reuses that class, including its ItemsBean.
 */
public class DeviceResponseBean extends devicesResponseBean.ResultBean {

}
