package kd.fi.pa.engine.warpper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.pa.algox.PARowXProcessor;

/**
 * The receivers of an allocation (dimension number -> value, plus sharerate), handed to each source row.
 */
public class ReceiverRelateGroupWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, String>> receiverList;

    public ReceiverRelateGroupWrapper(List<Map<String, String>> receiverList) {
        this.receiverList = new ArrayList<>(receiverList);
    }

    public boolean isEmpty() {
        return receiverList.isEmpty();
    }

    /**
     * Every source row receives the same receivers.
     */
    public List<Map<String, String>> achieveReceiver(PARowXProcessor sourceRowXProcessor) {
        return receiverList;
    }
}
