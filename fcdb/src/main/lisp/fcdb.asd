;;;; fcdb.asd -- the FCDB system: many versions of a SQL database in one Derby schema.
(asdf:defsystem "fcdb"
  :description "Versions over one Derby schema: SQL rewriting, catalogue, export and import."
  :serial t
  :components ((:file "package")
               (:file "sql")
               (:file "catalogue")
               (:file "fcdb")))
