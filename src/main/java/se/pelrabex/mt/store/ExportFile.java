/*
 * Reads and writes the export file with the JDK DOM parser and transformer. write collects the
 * model's symbols from its vertices and the stored documents linked from those symbols and from
 * the model. It then writes the languages, documents, symbols and the one model, with relations
 * pointing at vertices by their index in the model's vertex list. Reading goes through parse,
 * which checks the root tag, then languages, which maps codes to Language objects, then fill,
 * which builds documents, then symbols, then models, because each kind refers to the ones before
 * it. The public readers turn any RuntimeException from that chain into FormatException.
 */
package se.pelrabex.mt.store;

import galvovan.RepositoryConfigurationManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * The export file (.bmt): the program's own XML form of models with everything the store holds for
 * them in every language. The root "modeling-tool-export" lists the languages, then the linked
 * documents, the symbols and the models with their vertices and relations; texts are elements with
 * a "lang" attribute.
 */
public final class ExportFile {

    /** The file is not an export file, or not a whole one. */
    public static class FormatException extends IOException {

        /**
         * The cause is null when the file parsed as XML but its root is not the export root.
         */
        FormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final String ROOT = "modeling-tool-export";

    private ExportFile() {
    }

    /**
     * Parses the whole file but builds nothing. It returns the languages in file order, and a file
     * without language elements fails with FormatException.
     */
    public static List<Language> readLanguages(File file) throws IOException {
        try {
            return new ArrayList<>(languages(parse(file)).values());
        } catch (RuntimeException ex) {
            throw new FormatException("Broken export file " + file, ex);
        }
    }

    /**
     * Empties the store, puts it on the file's languages with the given one current, and fills it
     * with the file's content. Returns the first model. A file that cannot be read whole leaves the
     * store as it was: it is read into a scratch store first.
     */
    public static Model read(File file, MTLanguage language, InMemoryStore store) throws IOException {
        // Outside the try, so FormatException and IOException from parse reach the caller
        // unwrapped.
        Element root = parse(file);
        try {
            Map<String, Language> languages = languages(root);
            // A dry run into a scratch store with a copy of the repository and the file's
            // languages. If anything in the file is broken it fails here, before the real store is
            // emptied.
            fill(root, languages, new InMemoryStore(store.repository.copy(), new ArrayList<>(languages.values()), language), 0);
            // Reached only after the dry run succeeded. The store keeps its repository but
            // switches to the file's languages.
            store.reset(store.getCurrentRepository(), new ArrayList<>(languages.values()), language);
            // The same file content is filled again, now into the real store, and the first model
            // it creates is returned.
            return fill(root, languages, store, 0);
        } catch (RuntimeException ex) {
            throw new FormatException("Broken export file " + file, ex);
        }
    }

    /**
     * Adds the file's content to the store without emptying it; the symbols and documents that it
     * holds already (by UUID) are kept and shared. The first model gets the ID given. Returns it.
     */
    public static Model readInto(File file, InMemoryStore store, long id) throws IOException {
        // There is no scratch pass here. If fill fails part-way, the documents, symbols and models
        // added before the failure stay in the store.
        Element root = parse(file);
        try {
            return fill(root, languages(root), store, id);
        } catch (RuntimeException ex) {
            throw new FormatException("Broken export file " + file, ex);
        }
    }

    /**
     * The order matters: documents first, because symbols and models link to them; symbols next,
     * because vertices refer to them; models last. Each map is keyed by UUID and holds both the
     * items the store already had and the ones created from the file.
     */
    private static Model fill(Element root, Map<String, Language> languages, InMemoryStore store, long id) {
        RepositoryConfigurationManager config = RepositoryConfigurationManager.instance();
        Map<String, Document> documents = new HashMap<>();
        // Every document the store returns is cast to StoredDocument, so the store must hold only
        // that kind.
        store.findDocuments().forEach(d -> documents.put(((StoredDocument) d).getUUID(), d));
        for (Element e : children(root, "document")) {
            // A document the store already has is kept as it is. The file's titles and contents
            // for it are ignored.
            if (documents.containsKey(e.getAttribute("uuid"))) {
                continue;
            }
            StoredDocument document = new StoredDocument(store, e.getAttribute("uuid"), e.getAttribute("source"));
            readTexts(e, "title", languages, document.titles);
            readTexts(e, "content", languages, document.contents);
            // The translated elements carry only their lang attribute. They are read into a
            // throwaway map just to collect the languages as keys.
            document.translated.addAll(readTexts(e, "translated", languages, new HashMap<>()).keySet());
            document.save();
            documents.put(document.getUUID(), document);
        }
        Map<String, Symbol> symbols = new HashMap<>();
        for (Element e : children(root, "symbol")) {
            Symbol known = store.findSymbol(e.getAttribute("uuid"));
            // A symbol the store already knows is reused as it is, and the file's data for it is
            // ignored. It is still put into the map, so this file's vertices can refer to it.
            if (known != null) {
                symbols.put(known.getUUID(), known);
                continue;
            }
            Symbol symbol = store.createSymbol(config.findVariant(e.getAttribute("type"), e.getAttribute("variant")),
                    e.getAttribute("uuid"));
            readItem(e, symbol, languages, documents);
            // A missing home attribute becomes null, matching write, which leaves the attribute
            // out when homeUUID is null.
            symbol.homeUUID = e.hasAttribute("home") ? e.getAttribute("home") : null;
            symbol.translated.addAll(readTexts(e, "translated", languages, new HashMap<>()).keySet());
            symbol.save();
            symbols.put(symbol.getUUID(), symbol);
        }
        Model first = null;
        for (Element e : children(root, "model")) {
            Model model = store.createModel(config.findModelType(e.getAttribute("type")), e.getAttribute("uuid"));
            readItem(e, model, languages, documents);
            model.state = WorkflowState.valueOf(e.getAttribute("state"));
            model.translated.addAll(readTexts(e, "translated", languages, new HashMap<>()).keySet());
            for (Element v : children(e, "vertex")) {
                // Only symbols listed as symbol elements in this file are in the map. A vertex
                // naming any other UUID fails the whole read.
                Symbol symbol = symbols.get(v.getAttribute("symbol"));
                if (symbol == null) {
                    throw new IllegalArgumentException("No symbol " + v.getAttribute("symbol"));
                }
                // The vertex is added at a placeholder point. readVertex then sets its real bounds
                // from the file.
                readVertex(v, model.addSymbol(symbol, new Point()), languages, store.repository);
            }
            for (Element r : children(e, "edge")) {
                Edge edge = model.addEdge(config.findEdgeType(r.getAttribute("type")),
                        model.vertices.get(number(r, "from")), model.vertices.get(number(r, "to")));
                // A missing router attribute gives the empty string, because DOM getAttribute
                // returns an empty string for absent attributes.
                edge.routerID = r.getAttribute("router");
                edge.hideArrows = flag(r, "hideArrows");
                edge.labelAlongLine = flag(r, "labelAlongLine");
                edge.lineColor = color(r, "line");
                readTexts(r, "title", languages, edge.titles);
                for (Element p : children(r, "point")) {
                    edge.controlPoints.add(new Point(number(p, "x"), number(p, "y")));
                }
            }
            // Only the first model receives the given ID. Every later model in the file is adopted
            // with 0.
            store.adopt(model, first == null ? id : 0);
            first = first == null ? model : first;
        }
        // A file with no model element fails, so a successful read always returns a model.
        if (first == null) {
            throw new IllegalArgumentException("No model");
        }
        return first;
    }

    /** The data sources' export function: write() to each file it is given. */
    public static Consumer<File> writer(Model model, String title, InMemoryStore store) {
        return file -> {
            try {
                write(file, model, title, store);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        };
    }

    /** Writes the model with its symbols and documents; title is its title in the current language. */
    public static void write(File file, Model model, String title, InMemoryStore store) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(ROOT);
        } catch (ParserConfigurationException ex) {
            // The default parser configuration is not expected to fail. If it does, the failure is
            // reported as IllegalStateException rather than an I/O error.
            throw new IllegalStateException(ex);
        }
        // The root must be appended to its owner document, or the transformer would serialize an
        // empty document.
        root.getOwnerDocument().appendChild(root);
        // The version is written but never checked. parse only checks the root tag name.
        root.setAttribute("version", "1");
        // All of the store's current languages are listed, not just the ones with texts, so
        // readLanguages and read can restore the full set.
        for (MTLanguage language : store.getCurrentLanguages()) {
            add(root, "language", "code", code(language), "title", language.getTitle(),
                    "default", language.isDefaultLanguage());
        }
        // The LinkedHashSet writes each symbol once even when several vertices share it, in the
        // order the symbols first appear.
        Set<Symbol> symbols = new LinkedHashSet<>();
        model.vertices.forEach(vertex -> symbols.add(vertex.getSymbol()));
        Set<StoredDocument> documents = new LinkedHashSet<>();
        symbols.forEach(symbol -> addDocuments(symbol, documents));
        // Only documents linked from this model or its symbols are written, and only
        // StoredDocument ones, because addDocuments filters out the others.
        addDocuments(model, documents);
        for (StoredDocument document : documents) {
            Element e = add(root, "document", "uuid", document.getUUID(), "source", document.getContentSource());
            writeTexts(e, "title", document.titles);
            writeTexts(e, "content", document.contents);
            document.translated.forEach(language -> add(e, "translated", "lang", code(language)));
        }
        for (Symbol symbol : symbols) {
            Element e = add(root, "symbol", "uuid", symbol.getUUID(), "type", symbol.getTypeID(),
                    "variant", symbol.getVariant().getID(), "home", symbol.homeUUID);
            writeItem(e, symbol, symbol.titles);
            symbol.translated.forEach(language -> add(e, "translated", "lang", code(language)));
        }
        // The title given replaces the current language's title in a copy only. The model's own
        // titles stay unchanged, and a null title keeps the stored one.
        Map<MTLanguage, String> titles = new HashMap<>(model.titles);
        if (title != null) {
            titles.put(store.getCurrentLanguage(), title);
        }
        // The file holds exactly one model element: the one passed in.
        Element e = add(root, "model", "uuid", model.getUUID(), "type", model.getTypeID(), "state", model.state);
        writeItem(e, model, titles);
        model.translated.forEach(language -> add(e, "translated", "lang", code(language)));
        for (Vertex vertex : model.vertices) {
            // Vertices are written in list order. The relations below point at them by that same
            // position.
            writeVertex(add(e, "vertex", "symbol", vertex.getSymbol().getUUID()), vertex);
        }
        for (Edge edge : model.edges) {
            Element r = add(e, "edge", "from", model.vertices.indexOf(edge.getFrom()), "to", model.vertices.indexOf(edge.getTo()),
                    "type", edge.getType().getID(), "router", edge.routerID, "hideArrows", edge.hideArrows,
                    "labelAlongLine", edge.labelAlongLine, "line", hex(edge.lineColor));
            edge.controlPoints.forEach(point -> add(r, "point", "x", point.x, "y", point.y));
            writeTexts(r, "title", edge.titles);
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Indentation only adds whitespace text nodes. The reader skips them, because children
            // keeps elements only.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(file));
        } catch (TransformerException ex) {
            throw new IOException("Could not write " + file, ex);
        }
    }

    private static Element parse(File file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A Xerces feature of the JDK parser: any DOCTYPE makes parsing fail with a
            // SAXException, which becomes FormatException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // SAX DefaultHandler ignores warnings and recoverable errors and throws on fatal ones.
            // So only fatal errors stop the parse, and nothing is printed to the console.
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(file).getDocumentElement();
            // Well-formed XML with any other root element is rejected here, before any content is
            // read.
            if (!ROOT.equals(root.getTagName())) {
                throw new FormatException("Not an export file: " + file, null);
            }
            return root;
        } catch (SAXException | ParserConfigurationException ex) {
            throw new FormatException("Not an export file: " + file, ex);
        }
    }

    /**
     * Keyed by code in file order. A repeated code replaces the earlier Language but keeps its
     * first position. No language elements at all fails the read.
     */
    private static Map<String, Language> languages(Element root) {
        Map<String, Language> languages = new LinkedHashMap<>();
        for (Element e : children(root, "language")) {
            languages.put(e.getAttribute("code"), new Language(e.getAttribute("code"), e.getAttribute("title"), flag(e, "default")));
        }
        if (languages.isEmpty()) {
            throw new IllegalArgumentException("No language");
        }
        return languages;
    }

    /**
     * Shared by symbols and models for titles, prefix, reference, attributes and document links.
     */
    private static void readItem(Element e, Item item, Map<String, Language> languages,
            Map<String, Document> documents) {
        readTexts(e, "title", languages, item.titles);
        // A missing prefix becomes null. A missing reference becomes the empty string, because
        // getAttribute returns an empty string when the attribute is absent.
        item.prefix = e.hasAttribute("prefix") ? e.getAttribute("prefix") : null;
        item.referenceID = e.getAttribute("reference");
        for (Element a : children(e, "attribute")) {
            MTAttributeType type = item.store.repository.findAttributeType(a.getAttribute("type"));
            if (type == null) {
                continue; // a type this repository does not have
            }
            // The attribute for the type is taken from the item, and its language maps are filled
            // in place.
            Attribute attribute = (Attribute) item.getAttribute(type);
            readTexts(a, "data", languages, attribute.data);
            attribute.translated.addAll(readTexts(a, "translated", languages, new HashMap<>()).keySet());
        }
        for (Element link : children(e, "link")) {
            Document document = documents.get(link.getAttribute("document"));
            // Every link must name a document from this file or from the store. A dangling link
            // fails the read.
            if (document == null) {
                throw new IllegalArgumentException("No document " + link.getAttribute("document"));
            }
            item.connectDocument(document);
        }
    }

    /**
     * Titles are passed in separately so that write can give the model an overridden title while
     * symbols use their own.
     */
    private static void writeItem(Element e, Item item, Map<MTLanguage, String> titles) {
        if (item.prefix != null) {
            e.setAttribute("prefix", item.prefix);
        }
        e.setAttribute("reference", item.referenceID);
        writeTexts(e, "title", titles);
        for (Attribute attribute : item.attributes.values()) {
            Element a = add(e, "attribute", "type", attribute.getType().getUUID());
            writeTexts(a, "data", attribute.data);
            attribute.translated.forEach(language -> add(a, "translated", "lang", code(language)));
        }
        // Links are written only for StoredDocument items. These are exactly the documents write
        // adds as document elements, so readItem finds each link's target.
        for (Document document : item.documents) {
            if (document instanceof StoredDocument) {
                add(e, "link", "document", ((StoredDocument) document).getUUID());
            }
        }
    }

    /**
     * Every number attribute must be present, because number parses the empty string of a missing
     * attribute and throws.
     */
    private static void readVertex(Element e, Vertex vertex, Map<String, Language> languages, Repository repository) {
        vertex.bounds = rectangle(e);
        for (Element label : children(e, "label")) {
            vertex.labels.put(language(label, languages), rectangle(label));
        }
        vertex.labelFont = new Font(e.getAttribute("font"), number(e, "fontStyle"), number(e, "fontSize"));
        vertex.fillColor = color(e, "fill");
        vertex.lineColor = color(e, "line");
        vertex.labelColor = color(e, "labelColor");
        vertex.frozen = flag(e, "frozen");
        vertex.holder = flag(e, "holder");
        vertex.lockedProportions = flag(e, "lockedProportions");
        vertex.centerLabel = flag(e, "centerLabel");
        vertex.showLabel = flag(e, "showLabel");
        // The layer is looked up by its ID in the target repository.
        vertex.layer = repository.findLayer(e.getAttribute("layer"));
        vertex.image = image(e);
    }

    /**
     * add with a null name writes these values as attributes of the vertex element itself, not of
     * a child. Null colors, layer and image are left out.
     */
    private static void writeVertex(Element e, Vertex vertex) {
        setRectangle(e, vertex.bounds);
        vertex.labels.forEach((language, bounds) -> setRectangle(add(e, "label", "lang", code(language)), bounds));
        Font font = vertex.labelFont;
        add(e, null, "font", font.getName(), "fontStyle", font.getStyle(), "fontSize", font.getSize(),
                "fill", hex(vertex.fillColor), "line", hex(vertex.lineColor), "labelColor", hex(vertex.labelColor),
                "frozen", vertex.frozen, "holder", vertex.holder, "lockedProportions", vertex.lockedProportions,
                "centerLabel", vertex.centerLabel, "showLabel", vertex.showLabel,
                "layer", vertex.layer == null ? null : vertex.layer.getID(), "image", png(vertex.image));
    }

    /** Adds a child element (or, with a null name, sets the attributes on e); null values are left out. */
    private static Element add(Element e, String name, Object... attributes) {
        // The attributes come as pairs: a name at an even index, then its value. For example,
        // add(e, "point", "x", 3, "y", 4) gives <point x="3" y="4"/>. Values are converted with
        // String.valueOf, so numbers, booleans and enums are written as text.
        Element target = e;
        if (name != null) {
            target = e.getOwnerDocument().createElement(name);
            e.appendChild(target);
        }
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                target.setAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
            }
        }
        return target;
    }

    /**
     * Only direct children are returned, unlike getElementsByTagName, which also finds nested
     * elements. A vertex's label elements must not be mixed with the title elements of the model
     * above it.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static void writeTexts(Element e, String name, Map<MTLanguage, String> texts) {
        // Writes one element per language, with the language code as lang and the text as content.
        texts.forEach((language, text) -> add(e, name, "lang", code(language)).setTextContent(text));
    }

    /**
     * Fills and returns the map it was given, so callers can pass a throwaway map and use just its
     * key set. A lang code not declared in the file fails the read.
     */
    private static Map<MTLanguage, String> readTexts(Element e, String name, Map<String, Language> languages,
            Map<MTLanguage, String> texts) {
        for (Element text : children(e, name)) {
            texts.put(language(text, languages), text.getTextContent());
        }
        return texts;
    }

    private static Language language(Element e, Map<String, Language> languages) {
        Language language = languages.get(e.getAttribute("lang"));
        if (language == null) {
            throw new IllegalArgumentException("No language " + e.getAttribute("lang"));
        }
        return language;
    }

    private static String code(MTLanguage language) {
        // Every language written must be the store's Language class, or this cast fails.
        return ((Language) language).getCode();
    }

    private static void addDocuments(Item item, Set<StoredDocument> documents) {
        item.documents.stream().filter(d -> d instanceof StoredDocument).forEach(d -> documents.add((StoredDocument) d));
    }

    private static Rectangle rectangle(Element e) {
        return new Rectangle(number(e, "x"), number(e, "y"), number(e, "width"), number(e, "height"));
    }

    private static void setRectangle(Element e, Rectangle r) {
        add(e, null, "x", r.x, "y", r.y, "width", r.width, "height", r.height);
    }

    private static int number(Element e, String name) {
        // A missing attribute is read as the empty string, which makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(e.getAttribute(name));
    }

    private static boolean flag(Element e, String name) {
        // Absent, or anything other than "true" in any letter case, reads as false.
        return Boolean.parseBoolean(e.getAttribute(name));
    }

    private static String hex(Color color) {
        // getRGB puts alpha in the top byte, and toHexString prints it unsigned. For example,
        // opaque red 0xFFFF0000 gives "ffff0000".
        return color == null ? null : Integer.toHexString(color.getRGB());
    }

    private static Color color(Element e, String name) {
        // Parsed as a long because values like "ffff0000" exceed the int range of
        // Integer.parseInt. The cast keeps the same 32 bits: 4294901760 becomes -65536, which is
        // opaque red with alpha kept.
        return e.hasAttribute(name) ? new Color((int) Long.parseLong(e.getAttribute(name), 16), true) : null;
    }

    /** The image as base64 PNG. */
    private static String png(BufferedImage image) {
        // No image gives null, so add leaves the image attribute out.
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static BufferedImage image(Element e) {
        try {
            // A missing attribute gives null. ImageIO.read also returns null when no reader
            // recognizes the bytes, and malformed base64 throws IllegalArgumentException, which
            // the reader reports as FormatException.
            return e.hasAttribute("image")
                    ? ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(e.getAttribute("image")))) : null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
