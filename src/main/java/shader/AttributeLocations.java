package shader;

/** Locations of a program's vertex attributes, as meshes bind them. */
public class AttributeLocations {
    public int position = -1;
    public int texCoord = -1;
}
