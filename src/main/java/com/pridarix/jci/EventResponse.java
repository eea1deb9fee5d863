/*
 * Response carrying a swapped 16-bit event code at offset 6; events always count as synchronized,
 * other responses only when valid.
 */
package com.pridarix.jci;

class EventResponse extends JciResponse {
    
    @BitField(offset = 6, swap = true)
    short event;
    
    EventResponse() {
        super(EventResponse.class);
    }
    
    boolean isSynchronized(JciRequest request) {
        if (this.isEvent()) {
            return true;
        }
        return this.isValid(request);
    }
}
