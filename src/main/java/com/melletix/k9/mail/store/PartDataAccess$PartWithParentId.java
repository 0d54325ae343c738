/*
 * Pairs a body part with the id of its parent row, so loadPart can link each part to its parent
 * once all rows are read.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.mail.BodyPart;

public class PartDataAccess$PartWithParentId {
  final PartDataAccess owner;
    private BodyPart part;
    private Long parentId;
    public PartDataAccess$PartWithParentId(PartDataAccess owner, BodyPart part, Long parentId) {
      this.owner = owner;
        this.part = part;
        this.parentId = parentId;
    }

    public BodyPart getPart() {
        return part;
    }

    public Long getParentId() {
        return parentId;
    }
}
