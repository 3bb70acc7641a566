package com.fenlarel.byeolil;

/**
 * 손목에서 풀린 채로 정해진 시간이 지나면 센서를 쉬게 하고, 다시 차면 깨운다.
 * Only ObservationService's main thread touches it.
 */
final class OffWristRest {
    enum Action { NONE, PAUSE, RESUME }

    private final long delayMillis;
    private Long offSince;
    private boolean resting;

    OffWristRest(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    Action worn(boolean worn, long at) {
        if (!worn) {
            // A repeated off report keeps the first time.
            if (offSince == null) {
                offSince = at;
            }
            return Action.NONE;
        }
        boolean wasResting = resting;
        offSince = null;
        resting = false;
        return wasResting ? Action.RESUME : Action.NONE;
    }

    /** 쉴 시각. 벗어 두지 않았거나 이미 쉬는 중이면 null. */
    Long dueAt() {
        return offSince == null || resting ? null : offSince + delayMillis;
    }

    Action tick(long now) {
        if (offSince == null || resting || now - offSince < delayMillis) {
            return Action.NONE;
        }
        resting = true;
        return Action.PAUSE;
    }
}
