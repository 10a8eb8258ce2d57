package com.brivaro.pos.inventory;

/**
 * Why stock moved; the key is stored in stockdiary.REASON. Positive keys
 * bring stock in, negative keys take it out.
 */
public enum MovementReason {

    IN_PURCHASE(1),
    IN_REFUND(2),
    IN_MOVEMENT(4),
    OUT_SALE(-1),
    OUT_REFUND(-2),
    OUT_BREAK(-3),
    OUT_MOVEMENT(-4),
    OUT_SAMPLE(-5),
    OUT_FREE(-6),
    OUT_CROSSING(1000);

    private final Integer key;

    MovementReason(int key) {
        this.key = key;
    }

    public Integer getKey() {
        return key;
    }
}
