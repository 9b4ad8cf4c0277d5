;;;; fcfs-net.asd -- moving entities between stores over sockets (FCFS.startServer, connect ...).

(asdf:defsystem "fcfs-net"
  :description "The fcfs network: a chunk server, its client, and sending one entity (package FCFS)."
  :depends-on ("usocket" "fcfs")
  :components ((:file "net")))
