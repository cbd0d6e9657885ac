// Stand-in for the host's design-time entity metadata (a plain holder).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
}
