package syvara.parsers.apml.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the APML binding's classes, handed to JAXB as the context of an APML file.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Apml createApml() {
        return new Apml();
    }

    public PpidCollectionType.Ppid.Proteins createPpidCollectionTypePpidProteins() {
        return new PpidCollectionType.Ppid.Proteins();
    }

    public PpidCollectionType.Ppid.Proteins.Protein createPpidCollectionTypePpidProteinsProtein() {
        return new PpidCollectionType.Ppid.Proteins.Protein();
    }
}
